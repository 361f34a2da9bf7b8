package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.utils.AppConfig

/** The film database's popular series, page by page. */
class TmdbListFragment : PagedMovieFragment() {

    /**
     * "tv" selects popular series; getCurrentPage picks the page.
     */
    override fun createObservable(): Observable<JSONObject> =
        TmdbApi.instance().fetch("tv", AppConfig.getTmdbApiKey(), getLocale(), getCurrentPage())
}
