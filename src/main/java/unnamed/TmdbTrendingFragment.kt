package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.utils.AppConfig

/** The film database's films and series most watched this week, page by page. */
class TmdbTrendingFragment : PagedMovieFragment() {

    override fun createObservable(): Observable<JSONObject> =
        TmdbApi.instance().getTrending("all", "week", AppConfig.getTmdbApiKey(), getLocale(), getCurrentPage())
}
