package unnamed

import android.content.Context
import xyz.dalmeno.gomovies.utils.ScreenOrientationPlayer

/** The player's settings, kept in the settings store. */
object PlayerPreferences {
    /** Landscape until the user locks the player to portrait. */
    fun getScreenOrientation(context: Context): ScreenOrientationPlayer =
        PreferenceStore["player_screen_orientation", ScreenOrientationPlayer.LANDSCAPE]

    /**
     * Stored as the enum value. PreferenceStore hands it back unchanged because the default is not
     * a number, Boolean or String.
     */
    fun setScreenOrientation(context: Context, orientation: ScreenOrientationPlayer) =
        PreferenceStore.set("player_screen_orientation", orientation)

    /** Autoplay picks a link of at least 720p when true, of at least 360p otherwise. */
    fun isPreferHighQuality(context: Context) = PreferenceStore["player_prefer_high_quality", true]

    /**
     * Volume and brightness gestures are on until the user turns them off.
     */
    fun isVolumeGestureEnabled(context: Context) = PreferenceStore["player_volume_gesture", true]

    fun isBrightnessGestureEnabled(context: Context) = PreferenceStore["player_brightness_gesture", true]

    /** Subtitles are loaded automatically while the user keeps them turned on. */
    fun isAutoSubtitle(context: Context) = SubtitlePrefs.isSubtitleEnabled
}
