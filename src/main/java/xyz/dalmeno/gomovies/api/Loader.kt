package xyz.dalmeno.gomovies.api

import android.app.Activity
import android.content.Context
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import unnamed.Anime
import unnamed.AnimeCast
import unnamed.AnimeItem
import unnamed.Emitter
import unnamed.Episode
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Trailer
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * A source of titles: a site or the film database. Each source lists, searches and details its
 * titles and finds the links of an episode; the screens use the Observable calls, the link
 * pipeline ([loadAllLinks]) the plain ones.
 */
abstract class Loader {

    abstract val source: AnimeSource

    val animeSource: AnimeSource get() = source

    /** A rating of the source, as one site gives it; 0 when the source has none. */
    open val rating: Long get() = 0

    /** Titles found on the source for a keyword; [lookingSeason] and [imdbId] narrow a series. */
    abstract fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime?>?

    /** The title with the details the source's page adds. */
    abstract fun fetchAnimeDetails(anime: Anime): Anime

    /** The title's episodes on the source, in the season looked for when the source splits them. */
    abstract fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode?>?

    /** Emits the links of an episode found on the source, a list at a time. */
    open fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
    }

    open fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        emitEpisodeLinks(episode, anime, emitter as Emitter<List<LinkPlay>>)
    }

    /** Whether a title [cur] found on this source has the title of [raw]. */
    open fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean =
        raw.searchTitle().equals(cur.searchTitle(), ignoreCase = true)

    /**
     * Whether [cur] is the same work as [raw]: the same IMDb id when both have one, else for a film
     * the same year when both have one.
     */
    open fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        val rawImdb = raw.imdbId.orEmpty()
        val curImdb = cur.imdbId.orEmpty()
        if (rawImdb.isNotEmpty() && curImdb.isNotEmpty()) return rawImdb == curImdb
        if (raw.isSingleAnime && raw.year.isNotEmpty() && cur.year.isNotEmpty()) return raw.year == cur.year
        return true
    }

    /** The text searched for on the source to find [anime]. */
    open fun getSearchTitle(anime: Anime, episodeIndex: Int): String = anime.searchTitle()

    open fun isEnabled(): Boolean = true

    /** Prepares the source once the app has started. */
    open fun init(context: Activity) {
    }

    open fun getGenres(): Observable<List<AnimeItem>> = Observable.empty()

    open fun getRelated(anime: Anime): Observable<List<Anime>> = Observable.empty()

    open fun getTrailers(anime: Anime): Observable<List<Trailer>> = Observable.empty()

    open fun getCast(anime: Anime): Observable<List<AnimeCast>> = Observable.empty()

    /** The newest title of the source, for the new-title notification. */
    open val latestAnime: Observable<Anime?> get() = Observable.empty()

    open fun getSubAnimes(anime: Anime): Observable<List<Anime?>?>? = Observable.empty()

    fun searchAnimes(query: String): Observable<List<Anime>> =
        Observable.fromCallable { search(query, "", 0, "").orEmpty().filterNotNull() }

    fun getAnimeDetails(anime: Anime): Observable<Anime> = Observable.fromCallable { fetchAnimeDetails(anime) }

    fun getEpisodes(anime: Anime): Observable<List<Episode>> =
        Observable.fromCallable { fetchEpisodes(anime, 0).orEmpty().filterNotNull() }

    fun getRelatedAnimes(anime: Anime): Observable<List<Anime>> = getRelated(anime)

    /** The title's videos (its trailers) as links to play. */
    fun getAnimeExtras(anime: Anime): Observable<List<LinkPlay>> = getTrailers(anime).map { trailers ->
        trailers.map { LinkPlay("https://www.youtube.com/watch?v=${it.key}", it.name, provider = "youtube") }
    }

    fun getAnimeInfo(): Observable<Anime?> = latestAnime

    companion object {

        private val playedEmbeds = HashSet<String>()

        fun createLoader(context: Context, source: AnimeSource): Loader = LoaderRegistry.create(source)

        fun forSource(context: Context, source: AnimeSource): Loader = createLoader(context, source)

        /** Prepares the sources the remote config turns on. */
        fun loadAll(activity: Activity) {
            for (source in AppConfig.initSources) {
                if (LoaderRegistry.has(source)) createLoader(activity, source).init(activity)
            }
        }

        /** Forgets which embed pages were resolved, so a new playback resolves them again. */
        fun clearPlayedEmbeds() {
            synchronized(playedEmbeds) { playedEmbeds.clear() }
        }

        /** Marks an embed page as resolved; false when it already was. */
        fun markPlayed(link: String): Boolean = synchronized(playedEmbeds) { playedEmbeds.add(link) }

        /**
         * Finds the links of episode [episodeIndex] of [anime]: its own source's links, then those
         * of each other source the config turns on that has the same title. Direct links reach
         * [listener] on the main thread, a list at a time; embed pages go to their host's provider,
         * which hands on the links it finds, each once per load. Disposing the result stops the search.
         */
        fun loadAllLinks(context: Context, anime: Anime, episodeIndex: Int, listener: LinkPlayListener): CompositeDisposable {
            clearPlayedEmbeds()
            val disposables = CompositeDisposable()
            val episode = anime.episodes.getOrNull(episodeIndex) ?: return disposables
            val own = createLoader(context, anime.animeSource)
            val sources = linkSources(anime.animeSource)
            val streams = ArrayList<Observable<List<LinkPlay>>>()
            streams.add(Observable.create { emitter -> emitLinks(own, episode, anime, emitter) })
            for (source in sources) {
                val loader = createLoader(context, source)
                streams.add(Observable.create { emitter ->
                    val match = findOnSource(loader, anime, episodeIndex)
                    if (match != null) emitLinks(loader, match.second, match.first, emitter) else emitter.onComplete()
                })
            }
            for (stream in streams) {
                disposables.add(stream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ links -> handOn(context, links, listener) }, { Logger.log(it) }))
            }
            return disposables
        }

        /** The other sources searched for a title's links: those turned on, less the excluded ones. */
        fun linkSources(own: AnimeSource): List<AnimeSource> {
            val excluded = AppConfig.excludeSources
            return AppConfig.initSources.distinct()
                .filter { it != own && it !in excluded && LoaderRegistry.has(it) }
        }

        private fun emitLinks(loader: Loader, episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
            try {
                loader.emitEpisodeLinks(episode, anime, emitter)
            } catch (e: Exception) {
                Logger.log(e)
            }
            emitter.onComplete()
        }

        /**
         * Looks [raw] up on the loader's source: the first result that has the same title and id,
         * with its details, and its episode matching episode [episodeIndex] of [raw].
         */
        fun findOnSource(loader: Loader, raw: Anime, episodeIndex: Int): Pair<Anime, Episode>? {
            if (!loader.isEnabled()) return null
            val wanted = raw.episodes[episodeIndex]
            val results = loader.search(loader.getSearchTitle(raw, episodeIndex), raw.year, wanted.season, raw.imdbId.orEmpty())
            val found = results.orEmpty().filterNotNull()
                .firstOrNull { loader.sameTitle(raw, episodeIndex, it) && loader.sameId(raw, episodeIndex, it) }
                ?: return null
            val detailed = loader.fetchAnimeDetails(found)
            val episodes = loader.fetchEpisodes(detailed, wanted.season).orEmpty().filterNotNull()
            val episode = pickEpisode(raw, wanted, episodes) ?: return null
            return detailed to episode
        }

        /**
         * The source's episode that matches [wanted]: for a film its only (first) episode; for a
         * series the one with the same number (and season, when the source gives one), else the one
         * whose title is that number.
         */
        fun pickEpisode(raw: Anime, wanted: Episode, episodes: List<Episode>): Episode? {
            if (raw.isSingleAnime) return episodes.firstOrNull()
            return episodes.firstOrNull { it.episode == wanted.episode && (it.season == 0 || it.season == wanted.season) }
                ?: episodes.firstOrNull { it.title.trim() == wanted.episode.toString() }
        }

        private fun handOn(context: Context, links: List<LinkPlay>, listener: LinkPlayListener) {
            val direct = links.filter { !it.isEmbed }
            if (direct.isNotEmpty()) listener.onLinksLoaded(direct)
            for (embed in links.filter { it.isEmbed }) {
                if (markPlayed(embed.linkOriginal)) Providers.resolve(context, embed, listener)
            }
        }
    }
}

/** The loader's source, under the names the loaders call it by. */
fun Loader.getSource(): AnimeSource = source

fun Loader.getAnimeSource(): AnimeSource = source
