/*
 * Works like the collection screen but for a list: it reads the list under the "list" key and
 * requests that list's movies in one request, with paging off. The base fragment does the loading
 * and caching.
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

class MovieByListFragment : PagedMovieFragment() {
  private val collection by lazy {
    val bundle = requireArguments()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      bundle.getParcelable("list", MovieCollection::class.java)
    } else {
      bundle.getParcelable<Parcelable>("list") as? MovieCollection
    }
  }

  /**
   * The id suffix keeps cached results separate for each list; a missing argument throws here or
   * in createObservable.
   */
  override fun getCacheKey() = super.getCacheKey() + collection!!.id

  override fun createObservable(): Observable<JSONObject> {
    return TmdbApi.instance().getListMovies(collection!!.id, AppConfig.getTmdbApiKey(), getLocale())
  }

  companion object {
    fun newInstance(collection: MovieCollection): Fragment {
      val fragment = MovieByListFragment()
      fragment.arguments = Bundle().apply {
        // Create this fragment through newInstance, because the lazy reader expects this exact
        // key.
        putParcelable("list", collection)
      }
      return fragment
    }
  }

  override fun isPagingEnabled() = false
}
