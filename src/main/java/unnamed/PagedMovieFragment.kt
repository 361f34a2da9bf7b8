/*
 * A list fragment for Anime items that tracks the page it has reached in a paged JSON response.
 * Each parsed page advances currentPage up to total_pages. The value is saved to PrefStore after
 * items load, read back in onCreate, and reset to 1 by reload or refresh. Views found by id are
 * cached and the cache is cleared when the view is destroyed.
 */
package unnamed

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ListAdapter
import org.json.JSONObject
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.view.BaseListMovieFragment

abstract class PagedMovieFragment : BaseListMovieFragment<Anime>() {
    private var currentPage: Int = 1
    /**
     * The key holds the concrete class name, so each subclass stores its own page.
     */
    private val currentPageKey = "${javaClass.name}_current_page"
    private val viewCache = mutableMapOf<Int, View>()
    override fun reload() {
        currentPage = 1
        super.reload()
    }

    override fun refresh() {
        currentPage = 1
        super.refresh()
    }

    override fun parseResponse(data: Any): List<Anime> {
        return parseMoviePage(data as JSONObject)
    }

    open fun parseMoviePage(data: JSONObject): List<Anime> {
        val totalPages = when {
            data.has("total_pages") -> data.getInt("total_pages")
            else -> 1
        }
        // With total_pages 3 the page goes 1, 2, 3 and then stays at 3; without total_pages the
        // total counts as 1 and the page never moves.
        if (currentPage < totalPages) {
            currentPage++
        }
        return TmdbLoader.parseMovies(data)
    }

    fun getCurrentPage(): Int {
        return currentPage
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            // Because getOrPut is inline, this return leaves findCachedView with null and caches
            // nothing, so a later call searches again.
            view?.findViewById<View>(id) ?: return null
        }
    }

    override fun onItemsLoaded(items: List<Anime>) {
        super.onItemsLoaded(items)
        PrefStore.put(currentPageKey, currentPage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val savedValue = PrefStore[currentPageKey, 1]
        // The cast assumes a numeric stored value; anything else throws ClassCastException.
        currentPage = (savedValue as Number).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here drops cached views that belong to the destroyed view.
        clearViews()
    }

    override fun getEmptyMessage(): String {
        return requireContext().getString(R.string.no_movie)
    }

    override fun getEmptyIcon(): Int {
        return R.drawable.ic_hourglass_empty_black_48dp
    }

    override fun createAdapter(): ListAdapter<Anime, *> {
        return AnimeAdapter()
    }
}
