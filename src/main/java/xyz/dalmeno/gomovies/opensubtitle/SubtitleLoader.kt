/*
 * Defines a source of subtitle lists and runs several sources at once, each on a background
 * thread. load picks the sources: the second one is added only when season is empty. It wraps each
 * source's fetch in its own Observable that works on the io scheduler and delivers on the main
 * thread. All subscriptions go into one CompositeDisposable, and the caller must dispose it to
 * stop deliveries that are still pending. search only adapts a SubtitleSearchCallback to the
 * ResultListener that load expects.
 */
package xyz.dalmeno.gomovies.opensubtitle

import unnamed.AndroidSchedulers
import unnamed.CompositeDisposable
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OpenSubtitleLoader
import unnamed.ResultListener
import unnamed.Schedulers
import unnamed.ServerItem
import unnamed.SubLanguage
import unnamed.SubtitleSearchCallback
import unnamed.YifySubtitleLoader

interface SubtitleLoader {
  /**
   * Runs synchronously. load always calls it from inside an Observable that is subscribed on the
   * io scheduler.
   */
  fun fetchSubtitles(
    imdbId: String,
    season: String,
    episode: String,
    language: SubLanguage
  ): List<ServerItem>

  companion object {
    fun emitSubtitles(
      loader: SubtitleLoader,
      imdb: String,
      season: String,
      episode: String,
      language: SubLanguage,
      emitter: ObservableEmitter<List<ServerItem>>
    ) {
      // Emits exactly one list and never completes, so each source gives at most one onResults
      // call.
      emitter.onNext(loader.fetchSubtitles(imdb, season, episode, language))
    }

    fun load(
      imdb: String,
      season: String,
      episode: String,
      language: SubLanguage,
      subtitleLoadListener: ResultListener
    ): CompositeDisposable {
      val loaders = mutableListOf<SubtitleLoader>().apply {
        add(OpenSubtitleLoader())
        // the second source is only queried for movies
        if (season.isEmpty()) {
          add(YifySubtitleLoader())
        }
      }

      val subscription = CompositeDisposable()

      loaders.forEach { subtitleLoader ->
        val task = Observable.create<List<ServerItem>> { emitter ->
          emitSubtitles(
            subtitleLoader,
            imdb,
            season,
            episode,
            language,
            emitter
          )
        }
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())

        // The listener is called once for each source that succeeds, with that source's list
        // alone. A failing source is only printed, so the listener gets nothing for it.
        subscription.add(task.subscribe({ subtitleLoadListener.onResults(it) }, { it.printStackTrace() }))

      }
      return subscription
    }

    /** load(), for SubtitleManager: [callback] gets each source's subtitles. */
    fun search(
      imdb: String,
      season: String,
      episode: String,
      language: SubLanguage,
      callback: SubtitleSearchCallback
    ): CompositeDisposable = load(imdb, season, episode, language, object : ResultListener {
      override fun onResults(listServer: List<ServerItem>) = callback.onResult(listServer)
    })
  }
}
