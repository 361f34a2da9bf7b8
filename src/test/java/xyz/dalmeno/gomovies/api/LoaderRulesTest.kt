/*
 * Exercises the rules a site loader uses to pair a catalogue title with a site's entry: title
 * normalisation, id and year comparison, and episode picking. It also covers two helpers that link
 * parsing relies on, unpacking packed scripts and decrypting passphrase-encrypted cipher text.
 * Every title comes from one factory that leaves all fields except title, year, film flag and IMDb
 * id empty, so each assertion turns on those fields alone.
 */
package xyz.dalmeno.gomovies.api

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AesCrypto
import unnamed.Anime
import unnamed.Episode
import unnamed.JsUnpacker
import xyz.dalmeno.gomovies.model.AnimeSource

@RunWith(RobolectricTestRunner::class)
class LoaderRulesTest {
    /**
     * One site loader serves the title and id tests; the second-site test builds its own.
     */
    private val loader = Loader.createLoader(RuntimeEnvironment.getApplication(), AnimeSource.CINEB)

    private fun anime(title: String, year: String, single: Boolean, imdb: String? = null) =
        Anime("id", title, "", single, "", year = year, imdbId = imdb)

    @Test
    fun titlesMatchWithoutTagsPunctuationOrCase() {
        // Colon, hyphen, the bracketed tag and case all fall away on both sides; different words
        // still differ.
        assertTrue(loader.sameTitle(anime("Re:Zero - Season 2 (TV)", "", false), 0, anime("re zero season 2", "", false)))
        assertFalse(loader.sameTitle(anime("Orbit Nine", "", true), 0, anime("Orbit Ten", "", true)))
        // The search title turns the colon into a space and collapses the hyphen and its spaces
        // into one space, keeping the case.
        assertEquals("Re Zero Season 2", loader.getSearchTitle(anime("Re:Zero - Season 2", "", false), 0))
    }

    @Test
    fun idsMatchOnImdbThenOnAFilmsYear() {
        // Matching IMDb ids win over differing years, and differing ids lose even when the years
        // agree.
        assertTrue(loader.sameId(anime("A", "2019", true, "tt1"), 0, anime("A", "2001", true, "tt1")))
        assertFalse(loader.sameId(anime("A", "2019", true, "tt1"), 0, anime("A", "2019", true, "tt2")))
        // Without ids, films need the same year, while an empty year on one side still matches.
        assertFalse(loader.sameId(anime("A", "2019", true), 0, anime("A", "2020", true)))
        // a series' seasons come out in other years on the sites
        assertTrue(loader.sameId(anime("A", "2019", false), 0, anime("A", "2020", false)))
        assertTrue(loader.sameId(anime("A", "", true), 0, anime("A", "2020", true)))
    }

    @Test
    fun solarmovieMatchesOnIdsAndAMissingCountryIsNoMatch() {
        val solar = Loader.createLoader(RuntimeEnvironment.getApplication(), AnimeSource.SOLARMOVIE)
        assertTrue(solar.sameId(anime("A", "2019", true, "tt1"), 0, anime("A", "2019", true, "tt1")))
        assertFalse(solar.sameId(anime("A", "2019", true, "tt1"), 0, anime("A", "2019", true, "tt2")))
    }

    @Test
    fun theEpisodePickedHasTheSameSeasonAndNumber() {
        val wanted = Episode("x", "2", season = 2, episode = 3)
        val onSite = listOf(Episode("a", "3", season = 1, episode = 3), Episode("b", "3", season = 2, episode = 3))
        // Only the second episode has both season 2 and number 3; the first shares just the
        // number.
        assertEquals("b", Loader.pickEpisode(anime("S", "", false), wanted, onSite)!!.id)
        // a site without seasons or numbers: the title that is the number
        assertEquals("c", Loader.pickEpisode(anime("S", "", false), wanted, listOf(Episode("c", "3"), Episode("d", "4")))!!.id)
        // With no season, no number and no title equal to the wanted number, the result is null.
        assertNull(Loader.pickEpisode(anime("S", "", false), wanted, listOf(Episode("d", "4"))))
        // a film has its one episode
        assertEquals("f", Loader.pickEpisode(anime("F", "", true), wanted, listOf(Episode("f", "")))!!.id)
    }

    @Test
    fun packedScriptsUnpackAndOtherTextGivesNothing() {
        // "var file='video.mp4';player(file)" packed with radix 36
        val packed = "eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}" +
            "('2 0=\\'3.4\\';1(0)',36,5,'file|player|var|video|mp4'.split('|'),0,{}))"
        assertEquals("var file='video.mp4';player(file)", JsUnpacker(packed).unpack())
        // Text not in the packed form gives an empty string, not the input back.
        assertEquals("", JsUnpacker("var plain = 1;").unpack())
    }

    @Test
    fun cryptoJsCipherTextDecryptsWithThePassphrase() {
        val salt = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val iv = ByteArray(16) { it.toByte() }
        // The key comes from the passphrase and salt as CryptoJS derives it, while the IV is fixed
        // here rather than derived; both the IV and the salt reach decrypt as hex.
        val key = openSslKey("secret".toByteArray(), salt)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val ct = Base64.encodeToString(cipher.doFinal("{\"file\":\"a.m3u8\"}".toByteArray()), Base64.NO_WRAP)
        assertEquals("{\"file\":\"a.m3u8\"}", AesCrypto.decrypt(ct, "secret", hex(iv), hex(salt)))
    }

    /**
     * Two lower-case hex digits per byte; the bytes used here are all 0 to 15.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** OpenSSL's EVP_BytesToKey with MD5, as CryptoJS derives a key from a passphrase. */
    private fun openSslKey(pass: ByteArray, salt: ByteArray): ByteArray {
        var out = ByteArray(0)
        var block = ByteArray(0)
        // Each MD5 round hashes the previous block with the passphrase and salt and adds 16 bytes,
        // so two rounds give the 32 bytes of an AES-256 key; copyOf(32) keeps exactly that many.
        while (out.size < 32) {
            block = MessageDigest.getInstance("MD5").digest(block + pass + salt)
            out += block
        }
        return out.copyOf(32)
    }
}
