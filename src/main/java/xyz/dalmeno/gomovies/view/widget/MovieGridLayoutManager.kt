package xyz.dalmeno.gomovies.view.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** The grid of the title and episode lists: [spanCount] columns. */
class MovieGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
