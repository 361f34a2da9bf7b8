/*
 * Searches Fmovies and turns each result into an Anime; details come back unchanged, so an Anime
 * carries only what search found.
 */
package unnamed

import java.util.ArrayList

import org.json.JSONObject
import org.jsoup.nodes.Element

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource

class FmoviesLoader: Loader(){
    // Details are not fetched for this source, the anime is returned as is
    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        TODO("Not yet implemented")
    }

    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val animes: MutableList<Anime> = ArrayList()
        try {
            val s =
                HttpUtils.executeToString(
                    Fmovies.instance
                        .search(keyword)
                )
            // The search response is JSON whose result.html string holds an HTML fragment, and
            // each a.item anchor in it is one result.
            val items =
                HtmlParser.parse(
                    JSONObject(s).getJSONObject("result").getString("html")
                )
                    .select("a.item")
            items.forEach { item: Element ->
                val url = Fmovies.baseUrl + item.attr("href")
                val title = item.select("div.name").text()
                val meta = item.select("div.meta").text()
                val year = extractYear(meta)
                // A result counts as single only when its meta text contains "Movie"; the year
                // comes from the same meta text.
                val single = meta.contains("Movie")
                animes.add(
                    Anime(
                        url, title, "", single, "",
                        year = year,
                        animeSource = source
                    )
                )
            }
        } catch (e: Exception) {
            // Failures are logged, and the results added before the failure are still returned.
            Logger.log(e)
        }
        return animes
    }

    override val source: AnimeSource
        get() = AnimeSource.FMOVIES

}
