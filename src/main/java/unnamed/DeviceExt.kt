package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/** True on a television (Android TV): the list items then react to focus. */
fun Context.isTvDevice(): Boolean {
    val manager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // Other UI modes, such as car or desk, give false.
    return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
