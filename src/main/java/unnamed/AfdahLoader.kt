/*
 * Searches the Afdah site and scans its pages for player links. search downloads the site's search
 * script, takes a passphrase out of it, encrypts the lowercased keyword with AES-256-CBC through
 * OpenSSL, sends the result to the search endpoint and turns each result anchor into an Anime with
 * a title and year. fetchEpisodes returns a single Episode built from the anime id.
 * emitEpisodeLinks reads a page's tab contents and logs each non-trailer link without passing
 * anything to the emitter.
 */
package unnamed

import java.io.ByteArrayInputStream
import org.apache.commons.ssl.OpenSSL
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class AfdahLoader : Loader() {
    override fun fetchAnimeDetails(anime: Anime): Anime {
        // do nothing
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        // Found links are only logged; nothing is passed to the emitter
        try {
            val html = AfdahApi.instance.page(episode.link).executeToString()
            val doc = HtmlParser.parse(html)
            val contents = doc.select("div.tabContent")
            // For each div.tabContent, the iframe src is used if there is one, else the data-id of
            // div.jw-player; if neither exists, the !! throws, the catch logs it and the remaining
            // tabs are skipped.
            contents.forEach { content ->
                val link = if (content.selectFirst("iframe") != null) {
                    content.selectFirst("iframe")!!.attr("src")
                } else {
                    content.selectFirst("div.jw-player")!!.attr("data-id")
                }
                if (!link.contains("trailer")) {
                    Logger.log("AFDAH", link)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        // One Episode is returned for any lookingSeason.
        return listOf(Episode(anime.id, ""))
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // The millisecond timestamp query parameter makes every request URL distinct.
            val text = AfdahApi.instance.page(
                "https://static.afdah.info/wp-content/themes/afdah/js/ajax-search4.js?t=" + System.currentTimeMillis()
            ).executeToString()
            // The encryption key is scraped from the site's search script
            val pass = text.findGroup("AES\\.encrypt[^\"]+\"([^\"]+)", 1).toCharArray()
            // The plaintext is the lowercased keyword plus "|||title", so "Alien" becomes
            // "alien|||title"; readText on the OpenSSL output gives the encrypted text sent to the
            // search endpoint.
            val salt = (keyword.lowercase() + "|||title").toByteArray()
            val encrypted = OpenSSL.encrypt(
                "aes-256-cbc", pass, ByteArrayInputStream(salt)
            ).readText()
            val html = AfdahApi.instance.search("https://search.afdah.info/", encrypted).executeToString()
            val doc = HtmlParser.parse(html)
            doc.select("a").forEach { el ->
                val name = el.text()
                val url = AfdahApi.baseUrl + el.attr("href")
                // For "Alien (1979)" the year is "1979" and the title "Alien"; the greedy \(.+\)
                // removes everything from the first "(" to the last ")".
                val yearText = name.findGroup("\\((\\d{4})\\)", 1)
                val finalName = name.replace("\\(.+\\)".toRegex(), "").trim()
                animes += Anime(
                    id = url,
                    title = finalName,
                    "",
                    true,
                    "",
                    year = yearText,
                    animeSource = source
                )
            }
        } catch (e: Exception) {
            // Any failure is logged and the entries collected so far are returned, so the list may
            // be partial or empty.
            Logger.logException(e)
        }
        return animes
    }

    override val source: AnimeSource
        get() = AnimeSource.AFDAH
}
