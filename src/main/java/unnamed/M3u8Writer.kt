package unnamed

import android.content.Context
import java.io.File

/**
 * Writes an HLS playlist of segments to the app's cache and returns the file's path, or "" when
 * it could not be written.
 */
class M3u8Writer private constructor(private val context: Context) {

    /** [durations] holds one duration (seconds) per segment URL of [urls]. */
    fun write(targetDuration: Float, durations: List<Float>, urls: List<String>, fileName: String): String {
        // Target duration is rounded up, e.g. 9.2 gives 10. HLS wants an integer no smaller than
        // any segment's duration.
        val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
            .append("#EXT-X-TARGETDURATION:").append(Math.ceil(targetDuration.toDouble()).toInt()).append('\n')
            .append("#EXT-X-MEDIA-SEQUENCE:0\n")
        // A URL without a matching duration gets targetDuration. Durations beyond the URLs are
        // ignored.
        urls.forEachIndexed { i, url ->
            playlist.append("#EXTINF:").append(durations.getOrElse(i) { targetDuration }).append(",\n").append(url).append('\n')
        }
        // ENDLIST marks the playlist as complete, so players do not reload it.
        playlist.append("#EXT-X-ENDLIST\n")
        return save(playlist.toString(), fileName)
    }

    fun generate(targetDuration: Float, durations: List<Float>, urls: List<String>, fileName: String) =
        write(targetDuration, durations, urls, fileName)

    /** Saves [text] under [fileName] in the cache; the file's path, or "" on failure. */
    fun save(text: String, fileName: String): String = try {
        // writeText creates no folders, so a fileName with a missing subfolder fails and returns
        // "".
        val file = File(context.cacheDir, fileName.trimStart('/'))
        // Overwrites any file of the same name, written as UTF-8.
        file.writeText(text)
        file.absolutePath
    } catch (e: Exception) {
        Logger.log(e)
        ""
    }

    companion object {
        /**
         * Keeping the application context lets the writer outlive an Activity without holding it.
         */
        fun from(context: Context) = M3u8Writer(context.applicationContext ?: context)

        fun getInstance(context: Context) = from(context)
    }
}

typealias M3u8Generator = M3u8Writer
typealias FileStorage = M3u8Writer
