package xyz.dalmeno.gomovies

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.view.Splash

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in servers run on this
 * machine and the app's settings point at them, as the remote config would; then the launcher
 * activity starts, and each activity it starts in turn, until the main screen shows. Prints the
 * screens and the text on them, and saves a screenshot of the last one to target/start.png.
 * The device's time zone and language are the input (system properties start.timezone and
 * start.language; this machine's own by default). Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        // The defaults are set before anything in the app reads the time zone or locale.
        System.getProperty("start.timezone")?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
        System.getProperty("start.language")?.let { Locale.setDefault(Locale(it)) }
        println("Device: time zone ${TimeZone.getDefault().id}, language ${Locale.getDefault().language}")

        val server = StandInServer().start()
        // an app that has run before (its stored data migrated), with what the remote config gave
        // it: where its servers are, and no store-version check
        PreferenceStore.set("cache_version", 12)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("check_version", false)
        // no IP-location service can be reached from here: the device's time zone and language decide
        listOf("ipapi", "myip", "ipwho").forEach { PreferenceStore.set(it, "http://127.0.0.1:1") }

        var activity: Activity = Robolectric.buildActivity(Splash::class.java).setup().get()
        // the remote config's answer comes after the bundled config's import, over the same keys
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        println("Screen: ${activity.javaClass.simpleName}")
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            idle(200)
            // Robolectric does not start the next activity by itself. Each started intent is taken
            // off the application's queue and built here, and the loop keeps polling until one
            // appears or 60 s pass.
            val next: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: continue
            // The intent must name its component, or the !! throws.
            val target = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(target, next).setup().get()
            println("Screen: ${activity.javaClass.simpleName}")
            // The loop ends at MainActivity, or at the deadline with whatever screen was last
            // started.
            if (activity.javaClass.simpleName == "MainActivity") break
        }
        // the home tab's lists load from the stand-in
        idle(5_000)
        val root = activity.window.decorView
        println("Text on screen:")
        texts(root).forEach { println("  $it") }
        shot(root, File("target/start.png"))
        println("Screenshot: target/start.png")
        server.stop()
    }

    /**
     * The do-while runs the looper at least once, even when millis is 0.
     */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view is skipped together with all its children.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shot(view: View, file: File) {
        // createBitmap rejects a width or height of 0, which a view not yet laid out has.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
