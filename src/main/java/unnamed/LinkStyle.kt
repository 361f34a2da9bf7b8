package unnamed

import android.graphics.Color

/** How a link (e.g. a category in the detail screen's list) is drawn: its text colour. */
class LinkStyle(val color: Int) {
    /**
     * DEFAULT is one shared instance, created when the companion first loads.
     */
    companion object {
        /** The app's accent colour (colorAccent). */
        val DEFAULT = LinkStyle(Color.parseColor("#FF4081"))
    }
}
