/*
 * Runs a movie search for the fragment's query and hands SearchFragment an observable that emits
 * at most one parsed list and then completes. The request is made with a blocking execute inside
 * Observable.create, so it runs on whichever thread subscribes.
 */
package xyz.dalmeno.gomovies.view.fragment.tmdb

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.json.JSONObject
import unnamed.Anime
import unnamed.Logger
import unnamed.SearchFragment
import unnamed.TmdbApi
import unnamed.getLocale
import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

class TmdbMovieSearchFragment : SearchFragment() {
    val apiKey: String by lazy { AppConfig.getTmdbApiKey() }
    override fun createObservable(): Observable<List<Anime>> {
        // Nothing is requested until the observable is subscribed.
        return Observable.create<List<Anime>> { emitter -> searchMovies(this, emitter) }
    }

    companion object {
        private fun searchMovies(fragment: TmdbMovieSearchFragment, emitter: ObservableEmitter<List<Anime>>) {
            try {
                // Only the first result page is requested; a null body throws at the !! and lands
                // in the catch.
                val response: JSONObject = TmdbApi.Factory.create().searchMovies(fragment.apiKey, getLocale(), fragment.query, 1).execute().body()!!
                emitter.onNext(TmdbLoader.parseAnimeList(response))
            } catch (e: Exception) {
                Logger.logError(e)
            }
            emitter.onComplete()
        }

        fun newInstance(animeSource: AnimeSource): Fragment =
            TmdbMovieSearchFragment().apply {
                arguments = Bundle().apply { putSerializable("anime_source", animeSource) }
            }
    }
}
