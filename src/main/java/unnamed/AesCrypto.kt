package unnamed

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts what CryptoJS encrypts with a passphrase (its JSON form {ct, iv, s}): AES-256-CBC with
 * the key derived from the passphrase and the salt as OpenSSL does (EVP_BytesToKey, MD5).
 */
object AesCrypto {

    /** [ct] is Base64, [iv] and [salt] hex; gives the UTF-8 plain text. */
    fun decrypt(ct: String, pass: String, iv: String, salt: String): String {
        // 32 bytes selects AES-256; the IV comes from the JSON, not from the derivation.
        val key = deriveKey(pass.toByteArray(Charsets.UTF_8), hex(salt), 32)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(hex(iv)))
        return String(cipher.doFinal(Base64.decode(ct, Base64.DEFAULT)), Charsets.UTF_8)
    }

    /**
     * Each round hashes the previous digest, then the passphrase, then the salt; two 16-byte MD5
     * rounds cover the 32-byte key.
     */
    private fun deriveKey(pass: ByteArray, salt: ByteArray, length: Int): ByteArray {
        val md5 = MessageDigest.getInstance("MD5")
        var out = ByteArray(0)
        var block = ByteArray(0)
        while (out.size < length) {
            md5.reset()
            md5.update(block)
            md5.update(pass)
            md5.update(salt)
            block = md5.digest()
            out += block
        }
        return out.copyOf(length)
    }

    /**
     * Two hex digits per byte; an odd trailing digit is ignored.
     */
    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

typealias AesDecryptor = AesCrypto

/** Hex text of bytes, as the providers sign their requests. */
object Hex {
    fun bytesToStringLowercase(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
