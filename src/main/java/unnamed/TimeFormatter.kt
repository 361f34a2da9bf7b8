package unnamed

import java.util.Locale

object TimeFormatter {
    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 3,725,000 gives "1:02:05". */
    fun format(millis: Long): String {
        // Integer division drops leftover milliseconds; e.g. 59,999 gives "00:59".
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            // Locale.US keeps Western digits whatever the device's locale.
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
