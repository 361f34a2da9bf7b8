package xyz.dalmeno.gomovies.utils

/** The orientation the player keeps the screen in (PlayerPreferences stores the user's choice). */
enum class ScreenOrientationPlayer {
    /**
     * Ordinals follow declaration order: LANDSCAPE is 0, PORTRAIT 1.
     */
    LANDSCAPE,
    PORTRAIT
}
