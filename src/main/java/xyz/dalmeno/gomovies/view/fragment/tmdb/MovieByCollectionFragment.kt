/*
 * Lists the movies of one collection passed in as an argument and fetches them in a single
 * request, because paging is turned off. The base fragment supplies the list, the caching and the
 * loading; this class only provides the request and a cache key.
 */
package xyz.dalmeno.gomovies.view.fragment.tmdb

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import org.json.JSONObject
import unnamed.MovieCollection
import unnamed.Observable
import unnamed.PagedMovieFragment
import unnamed.TmdbApi
import unnamed.getLocale
import xyz.dalmeno.gomovies.utils.AppConfig

class MovieByCollectionFragment : PagedMovieFragment() {
  private val collection by lazy {
    val bundle = requireArguments()
    // API 33 and later use the typed getParcelable. Older versions use a safe cast, which gives
    // null for a wrong type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      bundle.getParcelable("collection", MovieCollection::class.java)
    } else {
      bundle.getParcelable<Parcelable>("collection") as? MovieCollection
    }
  }

  /**
   * Adding the id keeps each collection's cached movies apart; the !! throws if the argument is
   * missing.
   */
  override fun getCacheKey() = super.getCacheKey() + collection!!.id

  override fun createObservable(): Observable<JSONObject> {
    return TmdbApi.instance().getCollectionMovies(collection!!.id, AppConfig.getTmdbApiKey(), getLocale())
  }

  companion object {
    fun newInstance(collection: MovieCollection): Fragment {
      val fragment = MovieByCollectionFragment()
      fragment.arguments = Bundle().apply {
        putParcelable("collection", collection)
      }
      return fragment
    }
  }

  override fun isPagingEnabled() = false
}
