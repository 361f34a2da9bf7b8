package unnamed

import android.content.Context

object PushPreferences {
    /** New-movie notifications are on until turned off. */
    fun isEnabled(context: Context) = PreferenceStore["push_new_movie", true]
}
