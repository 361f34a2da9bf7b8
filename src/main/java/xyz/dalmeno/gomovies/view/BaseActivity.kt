package xyz.dalmeno.gomovies.view

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import unnamed.getUiMode

/**
 * Base of the app's activities: applies the saved day/night mode (0 = auto, 1 = day, 2 = night)
 * and offers the window and status bar helpers the screens call.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created in the chosen mode. Any value but 1
        // or 2 follows the system.
        AppCompatDelegate.setDefaultNightMode(
            when (getUiMode()) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
        super.onCreate(savedInstanceState)
    }

    /** Fills the window background with [color] before the content is laid out. */
    fun setupWindow(color: Int) {
        window.setBackgroundDrawable(ColorDrawable(color))
    }

    fun setStatusBarColor(color: Int) {
        // The status bar colour takes effect only when the window draws the system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /** Dark status bar icons when [light] is true, light icons otherwise. */
    fun setLightStatusBar(light: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = light
    }
}
