/*
 * Looks up titles from one streaming site and resolves them to playable links: init caches the
 * full listing, search turns JSON results into Anime records whose id is a page URL,
 * fetchAnimeDetails reads that page, and fetchEpisodes and emitEpisodeLinks use the
 * episode-loading URL it stores. search, fetchEpisodes and fetchAnimeDetails catch every
 * exception, log it and return what they have so far instead of throwing.
 */
package xyz.dalmeno.gomovies.api.site_123moviesfree

import android.app.Activity

import io.paperdb.Paper

import org.json.JSONObject

import unnamed.HttpResponseBody
import unnamed.LinkPlayFactory
import unnamed.Logger
import unnamed.HtmlParser
import unnamed.Episode
import unnamed.HttpUtils
import unnamed.Consumer
import unnamed.Emitter
import unnamed.RegexUtils
import unnamed.Schedulers
import unnamed.AndroidSchedulers
import unnamed.Anime
import unnamed.AnimeSourceBase
import unnamed.Movies123free

import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Source loader for 123moviesfree. fetchAnimeDetails sets urlLoadEpisode, which fetchEpisodes and
 * emitEpisodeLinks read.
 */
class Movies123freeLoader : AnimeSourceBase() {
    override val source: AnimeSource
        get() = AnimeSource.SITE_123MOVIESFREE

    override fun init(context: Activity) {
        val allMovies = Movies123free.instance.getAllMovies()
        // Fetch the full movie listing and cache it under this source's key
        allMovies.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<HttpResponseBody> {
                    override fun accept(body: HttpResponseBody) {
                        // The key is the source name plus "_allMovies", so each init call
                        // overwrites the previous cached body rather than adding to it.
                        Paper.book().write(animeSource.name + "_allMovies", body.string())
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        Logger.log(Exception(throwable))
                    }
                })
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val result = ArrayList<Anime>()
        try {
            // The request runs on the calling thread, and the response must hold a "data" array.
            // Any parse error ends the loop, but entries added before it are still returned.
            val root = JSONObject(HttpUtils.executeToString(Movies123free.instance.search(keyword)))
            val jarr = root.getJSONArray("data")
            val count = jarr.length()
            for (i in 0 until count) {
                val obj = jarr.getJSONObject(i)
                // "d" marks the entry type: "m" for a movie, anything else for a series season
                val isMovie = obj.getString("d") == "m"
                // For example, "s" = "abc" on a movie gives baseUrl + "/movie/abc", and on a
                // series gives baseUrl + "/season/abc". fetchAnimeDetails later loads this URL as
                // the title page.
                val id = StringBuilder().append(Movies123free.baseUrl).append('/').append(if (isMovie) "movie" else "season").append('/').append(obj.getString("s")).toString()
                val name = obj.getString("t")
                // Only the id, the title from "t" and the movie flag are filled here. The year and
                // other text fields stay empty until details are fetched.
                result.add(Anime(id,
                        name,
                        "",
                        isMovie,
                        "",
                        animeSource = animeSource))
            }
        } catch (ex: Exception) {
            Logger.log(ex)
        }
        return result
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = ArrayList<Episode>()
        try {
            val doc = HtmlParser.parse(HttpUtils.executeToString(Movies123free.instance.loadEpisodes(anime.urlLoadEpisode, anime.id)))
            val epList = doc.select("div.les-content").select("a.btn-eps")
            for (ep in epList) {
                val script = ep.attr("onclick")
                // The episode link is the quoted argument of the load_episode_video(...) call
                val pos = RegexUtils.findGroup(script, "load_episode_video[^']+'([^']+)", 1)
                val epTitle = ep.attr("episode-id")
                episodes.add(Episode(pos, epTitle))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return episodes
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        val url = episode.url
        // The tag has the form "[sourceCode][host]", with the host taken from the episode URL.
        val tag = "[" + animeSource.animeSourceCode + "][" + RegexUtils.extractHostName(episode.url) + "]"
        val animeId = anime.urlLoadEpisode
        // Emits one embed link whose referer is the episode-loading page URL. onComplete is not
        // called here.
        emitter.onNext(LinkPlayFactory.create(LinkPlay(url, tag, referer = animeId, isEmbed = true)))
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val doc = HtmlParser.parse(HttpUtils.executeToString(Movies123free.instance.getPage(anime.id)))
            // The href of the first anchor whose onclick starts with "watching" is relative, so it
            // is appended to baseUrl.
            val loadEpUrl = doc.selectFirst("a[onclick^=watching]").attr("href")
            anime.urlLoadEpisode = Movies123free.baseUrl + loadEpUrl
            val imdb = doc.selectFirst("div.mvici-right").text()
            // For example, "Release: 2019" gives "2019". If this step throws, urlLoadEpisode has
            // already been set and only the year is left unchanged.
            val year = RegexUtils.findGroup(imdb, "Release[^\\d]+(\\d+)", 1)
            anime.year = year
        } catch (e: Exception) {
            Logger.log(e)
        }

        return anime
    }
}
