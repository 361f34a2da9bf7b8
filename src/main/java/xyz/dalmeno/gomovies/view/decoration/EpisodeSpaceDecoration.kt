package xyz.dalmeno.gomovies.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of [space] pixels between the episode buttons of a grid of [spanCount] columns, none at
 * the outer edges.
 */
class EpisodeSpaceDecoration(private val spanCount: Int, private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        // Each item gives up space*(spanCount-1)/spanCount in all. With 3 columns and 12 px,
        // columns get left/right 0/8, 4/4 and 8/0, so every gap is 12.
        outRect.left = column * space / spanCount
        outRect.right = space - (column + 1) * space / spanCount
        // The first row has no top gap.
        if (position >= spanCount) {
            outRect.top = space
        }
    }
}
