/*
 * Extension functions on Context that show MaterialDialog screens: a single-choice playback speed
 * list, a multi-choice list of search sources that saves the picked sources, and a plain message
 * dialog. Both lists report only when the positive button is pressed, so cancelling leaves
 * settings unchanged.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import unnamed.AnimeSourceProvider
import unnamed.getSourceSearch
import unnamed.setSourceSearch
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.model.AnimeSource

fun Context.showPlaybackSpeedDialog(defSpeed: Float, onChanged: (f: Float) -> Unit) {
    val speeds = resources.getStringArray(R.array.playbackspeeds)
    // The match is on the float's string form, so 1.0f matches the entry "1.0". Any speed without
    // an exact entry falls back to the position of "1.0".
    val speedIndex = speeds.indexOf(defSpeed.toString())
    val selectedIndex = if (speedIndex < 0) speeds.indexOf("1.0") else speedIndex

    MaterialDialog(this).show {
        title(res = R.string.title_change_playbackspeed)
        listItemsSingleChoice(
            items = speeds.asList(),
            initialSelection = selectedIndex,
            waitForPositiveButton = true
        ) { _, index, _ ->
            onChanged(speeds[index].toFloat())
        }
        positiveButton(res = R.string.title_change_playbackspeed)
        negativeButton(res = R.string.cancel)
    }
}

fun Context.showSourceSearchDialog(onChanged: () -> Unit) {
    val selectedIndexes = mutableListOf<Int>()
    val items = mutableListOf<String>()
    for (source in AnimeSourceProvider.getSources()) {
        val server = source.animeSourceCode
        items.add(server)
    }
    val selectedSource = getSourceSearch()

    // Saved sources are matched by code to their positions in items, which follow the provider's
    // order.
    for (source in selectedSource) {
        selectedIndexes.add(items.indexOf(source.animeSourceCode))
    }
    MaterialDialog(this).show {
        title(res = R.string.title_change_sources_search)
        listItemsMultiChoice(
            items = items,
            initialSelection = selectedIndexes.toIntArray(),
            waitForPositiveButton = true,
            allowEmptySelection = false
        ) { _, indexs, _ ->
            val selected = mutableListOf<AnimeSource>()
            // Picked positions map back to sources by index, so getSources must return the same
            // order it had when items was built.
            for (index in indexs) {
                selected.add(AnimeSourceProvider.getSources()[index])
            }

            setSourceSearch(selected)
            onChanged()
        }
        positiveButton(res = R.string.title_change_sources_search)
        negativeButton(res = R.string.cancel)
    }
}

fun Context.showRestoreVipDialog() {
    MaterialDialog(this).show {
        title(res = R.string.title_tips_restore_vip)
        message(res = R.string.tips_restore_vip)
    }
}
