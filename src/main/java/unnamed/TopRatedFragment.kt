package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.utils.AppConfig

/** The film database's best rated titles of [type] ("movie" or "tv"), page by page. */
abstract class TopRatedFragment(private val type: String) : PagedMovieFragment() {

    override fun createObservable(): Observable<JSONObject> =
        TmdbApi.instance().getTopRated(type, AppConfig.getTmdbApiKey(), getLocale(), getCurrentPage())
}

class TopRatedMovieFragment : TopRatedFragment("movie")

class TopRatedTvFragment : TopRatedFragment("tv")
