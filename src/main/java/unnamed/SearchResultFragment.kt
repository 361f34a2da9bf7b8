package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import xyz.dalmeno.gomovies.model.AnimeSource

/** A search screen page: the titles a source finds for the query. */
class SearchResultFragment : SearchFragment() {

    /**
     * The host's tab badges: a search clears the tab's badge, its results put their count on it.
     */
    interface BadgeListener : OnSearchResultAvailable {
        fun setBadge(position: Int, number: Int)

        fun removeBadge(position: Int)

        /**
         * The search index is the tab's position, as setBadge and removeBadge take it.
         */
        override fun onSearchStarted(index: Int) = removeBadge(index)

        override fun onSearchResultCount(index: Int, count: Int) = setBadge(index, count)
    }

    companion object {
        /**
         * Source and tab go in as arguments, so the system can recreate the fragment with them.
         */
        fun newInstance(animeSource: AnimeSource, index: Int): Fragment {
            val f = SearchResultFragment()
            val bundle = Bundle()
            bundle.putSerializable("anime_source", animeSource)
            bundle.putInt("index_tab", index)
            f.arguments = bundle
            return f
        }
    }
}
