package unnamed

import android.content.Context
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a subtitle file into the cache folder "subtitle" and emits the SRT file: OpenSubtitles
 * serves it gzipped, YIFY as a zip archive holding it; a plain file is kept as it is.
 */
class SubtitleDownloadSource(private val context: Context, private val url: String) : ObservableOnSubscribe<File> {

    override fun subscribe(emitter: ObservableEmitter<File>) {
        // execute() blocks the subscribing thread, so subscribe off the main thread.
        val client = OkHttpClient.Builder().addInterceptor(BaseUrlInterceptor(url)).build()
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }
        val folder = File(context.cacheDir, "subtitle").apply { mkdirs() }
        // The same URL always maps to the same file, which each download overwrites.
        val file = File(folder, "${url.hashCode()}.srt")
        file.writeBytes(unpack(bytes))
        emitter.onNext(file)
        emitter.onComplete()
    }

    private fun unpack(bytes: ByteArray): ByteArray = when {
        // The first two bytes tell the format: 1f 8b begins a gzip stream, "PK" a zip archive.
        bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte() ->
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() ->
            ZipInputStream(ByteArrayInputStream(bytes)).use { unzip(it) }
        else -> bytes
    }

    /** The archive's first .srt file, else its first file. */
    private fun unzip(zip: ZipInputStream): ByteArray {
        var first: ByteArray? = null
        var entry = zip.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                val data = zip.readBytes()
                if (entry.name.endsWith(".srt", true)) return data
                if (first == null) first = data
            }
            entry = zip.nextEntry
        }
        // An archive with no files writes an empty subtitle file.
        return first ?: ByteArray(0)
    }
}
