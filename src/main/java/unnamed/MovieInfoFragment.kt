/*
 * Paged fragment whose data stream requests the "movie" listing for the current locale and page
 * number, using the configured API key.
 */
package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.utils.AppConfig

class MovieInfoFragment : PagedMovieFragment() {

    override fun createObservable(): Observable<JSONObject> {
        return TmdbClient.getInstance().fetch(
            "movie",
            AppConfig.tmdbApiKey,
            locale,
            getCurrentPage()
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
