package xyz.dalmeno.gomovies

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Helpers the screen tests share: run the main looper, wait for a state, read what a view shows. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        idle()
        // The check runs once more after the deadline, so a state reached just in time still
        // passes.
        if (check()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The rows a list shows, laid out on a tall screen. */
fun rows(list: RecyclerView): List<View> {
    idle()
    // Without a measure and layout, RecyclerView binds no rows and childCount stays 0. A
    // 4000-pixel height lets many rows fit.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Every text under [view]. */
fun words(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
    else -> emptyList()
}
