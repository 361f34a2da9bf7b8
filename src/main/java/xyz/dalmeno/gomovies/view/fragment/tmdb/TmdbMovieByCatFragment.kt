/*
 * Shows movies of one genre, page by page, by calling the TMDB discover request with the genre id
 * kept in the fragment arguments. Create it through newInstance so that the argument is present
 * before genreId is first read.
 */
package xyz.dalmeno.gomovies.view.fragment.tmdb

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import org.json.JSONObject
import unnamed.PagedMovieFragment
import unnamed.TmdbApi
import unnamed.getLocale
import xyz.dalmeno.gomovies.utils.AppConfig

class TmdbMovieByCatFragment : PagedMovieFragment() {
    /**
     * Read lazily on first use; throws if the arguments or the genre_id entry are missing.
     */
    val genreId: String by lazy { requireArguments().getString("genre_id")!! }
    override fun createObservable(): Observable<JSONObject> =
        TmdbApi.Factory.create()
            .discoverMoviesByGenre(genreId, AppConfig.getTmdbApiKey(), getLocale(), getCurrentPage())
    /**
     * Appending the genre id keeps cached pages of different genres apart.
     */
    override fun getCacheKey(): String = super.getCacheKey() + genreId

    companion object {
        fun newInstance(genreId: String): Fragment {
            return TmdbMovieByCatFragment().apply {
                arguments = Bundle().apply {
                    putString("genre_id", genreId)
                }
            }
        }
    }
}
