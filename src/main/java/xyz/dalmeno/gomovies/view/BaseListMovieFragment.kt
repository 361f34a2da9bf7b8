package xyz.dalmeno.gomovies.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.disposables.Disposable
import unnamed.AndroidSchedulers
import unnamed.CacheHelper
import unnamed.GridSpacingItemDecoration
import unnamed.Logger
import unnamed.Observable
import unnamed.Schedulers
import xyz.gl.topflix.R

/**
 * Base of the list screens: a grid of [T] under pull-to-refresh, filled from the subclass's
 * [createObservable]. Each value it emits goes through [parseResponse] and [transformData]; the
 * first value of a load replaces the list, the next ones and those of a load-more are appended.
 * Scrolling to the end loads the next page while [isLoadMoreEnabled] and [isPagingEnabled] allow
 * it, until a page brings nothing new. The loaded list is kept under [getCacheKey] and shown again
 * by a new instance, which loads afresh once the kept list is older than an hour. The items'
 * clicks are the adapter's ([createAdapter]).
 */
abstract class BaseListMovieFragment<T : Any> : Fragment() {

    private val items = ArrayList<T>()
    private var adapter: ListAdapter<T, *>? = null
    private var loading: Disposable? = null
    private var loaded = false
    private var endReached = false

    /** The data of the next load: a list of [T], or a reply that [parseResponse] turns into one. */
    abstract fun createObservable(): Observable<out Any>

    abstract fun createAdapter(): ListAdapter<T, *>

    /** The items a value of [createObservable] holds. */
    @Suppress("UNCHECKED_CAST")
    open fun parseResponse(data: Any): List<T> = data as List<T>

    /** The items of a load as they are shown. */
    open fun transformData(data: MutableList<T>): List<T> = data

    /** Called after every load with the items it brought. */
    open fun onItemsLoaded(items: List<T>) {}

    /** Called after a load-more with the items it added. */
    open fun onItemsAppended(items: List<T>) {}

    /** Whether scrolling to the end of the list loads more. */
    open fun isLoadMoreEnabled(): Boolean = true

    /** Whether the data comes in pages, so that a next page can be asked for. */
    open fun isPagingEnabled(): Boolean = true

    /** Whether pulling the list down loads it again. */
    open fun isRefreshEnabled(): Boolean = true

    /** Whether an empty list shows [getEmptyIcon] and [getEmptyMessage]. */
    open fun isEmptyViewEnabled(): Boolean = true

    open fun getEmptyMessage(): String = getString(R.string.no_movie)

    open fun getEmptyIcon(): Int = R.drawable.ic_hourglass_empty_black_48dp

    open fun getColumnCount(): Int = resources.getInteger(R.integer.number_column_movie)

    /** The key the loaded list is kept under. */
    open fun getCacheKey(): String = javaClass.name

    /** Forgets the views [findCachedView] keeps. */
    open fun clearViews() {}

    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list_movie, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = findCachedView(R.id.list) as RecyclerView
        list.layoutManager = GridLayoutManager(requireContext(), getColumnCount())
        list.addItemDecoration(GridSpacingItemDecoration(getColumnCount(), resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space)))
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                // Only on downward scrolls, once the last visible item is in the last row. With 20
                // items and 3 columns this is position 17 or later.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - getColumnCount()) {
                    loadMore()
                }
            }
        })
        adapter = createAdapter()
        list.adapter = adapter
        val swipeRefresh = findCachedView(R.id.swipeRefresh) as SwipeRefreshLayout
        swipeRefresh.isEnabled = isRefreshEnabled()
        swipeRefresh.setOnRefreshListener { refresh() }

        // Only the first view of this instance reads the kept list. A recreated view reuses items.
        // An empty kept list leaves loaded false, so the empty view waits for a real load.
        if (!loaded) {
            items.addAll(CacheHelper.load(getCacheKey(), ArrayList<T>()))
            loaded = items.isNotEmpty()
        }
        // A copy each time: ListAdapter ignores a list it was already given, so changes to items
        // would not show.
        adapter?.submitList(ArrayList(items))
        updateEmptyView()
        if (loading != null) {
            swipeRefresh.isRefreshing = true
        } else if (items.isEmpty() || CacheHelper.isFresh(getCacheKey(), CACHE_MAX_AGE)) {
            refresh()
        }
    }

    override fun onDestroyView() {
        // Ends the running load so it cannot reach the gone view. items stay for the next view.
        loading?.dispose()
        loading = null
        adapter = null
        super.onDestroyView()
    }

    /** Loads the list again, replacing the shown items when the data comes. */
    open fun loadData() {
        load(false)
    }

    fun reloadData() = loadData()

    /** Empties the list and loads it again. */
    open fun reload() {
        // The list shows empty while the new data loads.
        items.clear()
        adapter?.submitList(ArrayList(items))
        loadData()
    }

    /** Loads the list again from its start (a pull-to-refresh). */
    open fun refresh() {
        loadData()
    }

    /** Loads the next page and appends it, unless a load is running or the last page was reached. */
    fun loadMore() {
        // No next page before a first one is shown, and none while another load runs.
        if (isLoadMoreEnabled() && isPagingEnabled() && !endReached && loading == null && items.isNotEmpty()) {
            load(true)
        }
    }

    private fun load(append: Boolean) {
        // A newer load replaces a running one, so the old one's late values never mix in.
        loading?.dispose()
        setRefreshing(true)
        // In a refresh the first emitted value replaces the list and later ones append. In a
        // load-more every value appends.
        var first = !append
        @Suppress("UNCHECKED_CAST")
        val data = createObservable() as Observable<Any>
        loading = data
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                showItems(transformData(parseResponse(data).toMutableList()), !first)
                first = false
            }, {
                Logger.log(it)
                onLoadFinished()
            }, {
                onLoadFinished()
            })
    }

    private fun showItems(newItems: List<T>, append: Boolean) {
        if (append) {
            // Items already shown are dropped by equals. A page that adds nothing sets endReached
            // and stops further load-more.
            val added = newItems.filter { it !in items }
            endReached = added.isEmpty()
            items.addAll(added)
        } else {
            items.clear()
            items.addAll(newItems)
            // An empty first page also counts as the end.
            endReached = newItems.isEmpty()
        }
        loaded = true
        adapter?.submitList(ArrayList(items))
        // The whole list is kept, not just this page.
        CacheHelper.save(getCacheKey(), ArrayList(items))
        // Gets every item of the value, including those dropped as already shown.
        onItemsLoaded(newItems)
        if (append) {
            onItemsAppended(newItems)
        }
        updateEmptyView()
    }

    private fun onLoadFinished() {
        // Clears loading on error and on completion alike, so loadMore can run again. An error
        // keeps the shown items.
        loading = null
        // Set on error too, so a failed first load can still show the empty view.
        loaded = true
        setRefreshing(false)
        updateEmptyView()
    }

    private fun setRefreshing(refreshing: Boolean) {
        (findCachedView(R.id.swipeRefresh) as SwipeRefreshLayout?)?.isRefreshing = refreshing
    }

    private fun updateEmptyView() {
        // Nothing to update once the view is gone.
        val emptyView = findCachedView(R.id.emptyView) ?: return
        if (loaded && items.isEmpty() && isEmptyViewEnabled()) {
            (findCachedView(R.id.emptyIcon) as ImageView).setImageResource(getEmptyIcon())
            (findCachedView(R.id.emptyText) as TextView).text = getEmptyMessage()
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    companion object {
        /** How long a kept list is shown before the screen loads it afresh: an hour. */
        private const val CACHE_MAX_AGE = 60 * 60 * 1000L
    }
}
