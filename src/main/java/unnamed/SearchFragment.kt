/*
 * Shows one search-results tab for a single source, configured through the arguments that
 * newInstance builds. onCreate reads the source and tab index and creates a loader for them, while
 * onAttach registers for events and adopts the activity as listener and onDetach unregisters. A
 * SearchQueryEvent carrying a new query stores it, tells the listener the search started and calls
 * refresh, which leads to createObservable. transformData reports each result list's size to the
 * listener under this tab's index.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ListAdapter
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.BaseListMovieFragment

open class SearchFragment : BaseListMovieFragment<Anime>() {
    private lateinit var animeSource: AnimeSource
    private lateinit var loader: Loader
    var query: String = ""
        private set
    /**
     * Tab index passed to every listener callback; onCreate replaces it with the argument value,
     * or -1 when the key is absent.
     */
    private var indexTab: Int = 0
    private var listener: OnSearchResultAvailable? = null

    interface OnSearchResultAvailable {
        fun onSearchStarted(index: Int)
        fun onSearchResultCount(index: Int, count: Int)
    }

    override fun transformData(data: MutableList<Anime>): List<Anime> {
        listener?.onSearchResultCount(indexTab, data.size)
        return data
    }

    override fun onItemsAppended(items: List<Anime>) {}

    override fun createObservable(): Observable<List<Anime>> {
        // With an empty query the observable's subscribe body does nothing, so no results are
        // delivered.
        return if (query.isNotEmpty())
            loader.searchAnimes(query)
        else
            Observable.create<List<Anime>> { }
    }

    override fun getEmptyIcon(): Int = R.drawable.ic_hourglass_empty_black_48dp

    override fun getEmptyMessage(): String = requireContext().getString(R.string.search_no_movie)

    override fun isLoadMoreEnabled(): Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventDispatcher.getDefault().register(this)
        // The listener is set only when the activity implements the interface; otherwise it stays
        // null and the callbacks are skipped.
        if (activity is OnSearchResultAvailable) {
            listener = activity as OnSearchResultAvailable
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed lookup is used; the !! throws when arguments are missing or hold
        // no AnimeSource.
        animeSource = (arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return@let it.getSerializable("anime_source", AnimeSource::class.java)
            } else {
                return@let it.getSerializable("anime_source") as? AnimeSource
            }
        })!!

        // Missing arguments throw here, while a missing key gives -1.
        indexTab = arguments?.getInt("index_tab", -1)!!
        val appContext = requireContext().applicationContext
        loader = Loader.createLoader(appContext, animeSource)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        EventDispatcher.getDefault().unregister(this)
        super.onDetach()
    }

    @EventSubscriber
    fun onEvent(event: SearchQueryEvent) {
        // Repeating the current query is ignored, so the same search does not refresh twice.
        if (event.query != query) {
            query = event.query
            listener?.onSearchStarted(indexTab)
            refresh()
            Logger.log("Search", animeSource.animeSourceCode + " " + query)
        }
    }

    override fun createAdapter(): ListAdapter<Anime, *> {
        return AnimeAdapter()
    }

    /** Each source's results are kept apart. */
    override fun getCacheKey(): String = super.getCacheKey() + animeSource.name

    companion object {
        /**
         * Use this instead of the constructor, because onCreate requires both the source and the
         * tab index in the arguments.
         */
        fun newInstance(animeSource: AnimeSource, index: Int): Fragment {
            val f = SearchFragment()
            val bundle = Bundle()
            bundle.putSerializable("anime_source", animeSource)
            bundle.putInt("index_tab", index)
            f.arguments = bundle
            return f
        }
    }
}
