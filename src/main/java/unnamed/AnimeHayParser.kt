/*
 * Turns fetched HTML pages into Anime data: a detail page fills an existing Anime in place, a
 * listing page yields new Anime entries, and a pagination block yields the next page's link. All
 * three run the HTML through HtmlParser and read values with CSS selectors and RegexUtils
 * patterns. The list and next-page parsers catch exceptions, log them and return what they have.
 * The detail parser has no try/catch, so any exception reaches its caller.
 */
package unnamed

import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * Mutates and returns the same anime instance, so fields this page does not provide keep the
 * values the caller set.
 */
fun parseMovieDetail(html: String, anime: Anime): Anime {
    val doc = HtmlParser.parse(html)
    // Strip the "Tổng Hợp" prefix, bracketed notes, trailing year and quotes from the heading
    anime.title = doc
        .selectFirst("h1.heading_movie")
        .text()
        .replace("Tổng Hợp", "")
        .replace("\\(.+\\)".toRegex(), "")
        .trim()
        .replace("\\d{4}$".toRegex(), "")
        .replace("'", "")
        .replace("\\s{2,}".toRegex(), " ")
        .trim()
    anime.thumb = doc
        .selectFirst("div.head")
        .selectFirst("img")
        .attr("src")
    anime.description = doc
        .selectFirst("div.desc")
        .select("p")
        .text()
    anime.year = doc
        .selectFirst("div.update_time")
        .text()
        .let { RegexUtils.findMatch(it, "\\d{4}") }
    // Rate and count share one "score - count" text, so "8.5 - 120" gives rate "8.5" from group 1
    // and rateCount "120" from group 2.
    doc.selectFirst("div.score")
        .text()
        .let {
            anime.rate = RegexUtils.findGroup(
                it, "(\\d+\\.\\d+)\\s?-\\s?(\\d+)", 1
            )
            anime.rateCount = RegexUtils.findGroup(
                it, "(\\d+\\.\\d+)\\s?-\\s?(\\d+)", 2
            )
        }
    anime.categories = doc
        .select("div.list_cate")
        .select("a")
        .map {
            val link = it.attr("href")
            val title = it.text()
            AnimeLink(
                url = link, title = title, headers = HeaderProvider.headers(),
                animeSource = AnimeSource.ANIMEHAY
            )
        }
    anime.episodes = doc
        .select("div.list_episode")
        .select("a")
        .map {
            val link = it.attr("href")
            val ep = it.text()
            // The pattern cannot start with 0, so a label such as "Tập 05" gives the title "5".
            Episode(link, RegexUtils.findMatch(ep, "[1-9]\\d*"))
        }
        .sortedBy {
            RegexUtils
                .findFirstMatch(it.title, "\\d+", "0")
                .toInt()
        }
    // Kotlin's maxOf throws NoSuchElementException on an empty list, so this step needs at least
    // one episode link; titles with no digits count as 0.
    anime.currentEpisode = anime.episodes.maxOf {
        if (it.title.isNotEmpty()) {
            it.title.toInt()
        } else {
            0
        }
    }
    // The entry is single when no episode number was found or when the title contains "Movie".
    anime.singleAnime = (anime.currentEpisode == 0) or
            anime.title.contains("Movie")
    anime.seasonsReleated = doc
        .select("div.bind_movie")
        .select("a")
        .map {
            // Related seasons carry only a link and a title; isBound is true when the anchor has
            // any class attribute.
            val id = it.attr("href")
            val title = it.text()
            Anime(
                id, title, thumb = "", isSingleAnime = false,
                score = ""
            ).also { me ->
                me.isBound = it.attr("class").isNotEmpty()
            }
        }
    // "??" marks an unknown total when the caller left it empty.
    if (anime.totalEpisode.isEmpty()) {
        anime.totalEpisode = "??"
    }
    return anime
}

fun parseMovieList(html: String): List<Anime> {
    val list = mutableListOf<Anime>()
    try {
        HtmlParser.parse(html)
            .select("div.movie-item")
            .forEach {
                val link = it.selectFirst("a")
                    .attr("href")
                val thumb = it.selectFirst("img")
                    .attr("src")
                val title = it.selectFirst("div.name-movie")
                    .text()
                    .replace("Tổng Hợp", "")
                    .replace("\\(.+\\)".toRegex(), "")
                    .trim()
                    .replace("\\d{4}$".toRegex(), "")
                    .replace("'", "")
                    .replace("\\s{2,}".toRegex(), " ")
                    .trim()
                val score = it.select("div.score").text()
                // Episode text is either "current/total" or a plain label
                val eps = it.select("div.episode-latest").text()
                // "12/24" is a series with currentEpisode 12 and duration "24", and "12/???" gives
                // duration "???"; a label with no slash is single, currentEpisode falls back to 0
                // and the label is stored in cover.
                val singleAnime = !eps.contains("/")
                list.add(
                    Anime(
                        id = link,
                        title = title,
                        thumb = thumb,
                        isSingleAnime = singleAnime,
                        score = score,
                        currentEpisode = RegexUtils.findGroupOrDefault(
                            eps, "(\\d+)\\/(\\d+|\\?\\??\\??)",
                            1, "0"
                        ).toInt(),
                        duration = RegexUtils.findGroup(
                            eps, "(\\d+)\\/(\\d+|\\?\\??\\??)", 2
                        ),
                        cover = if (singleAnime) eps else "",
                        animeSource = AnimeSource.ANIMEHAY
                    )
                )
            }
    } catch (e: Exception) {
        // An exception stops the loop, but entries added before it are still returned.
        Logger.logException(e)
    }
    return list
}

/**
 * Returns the href of the link that follows the "active_page" link, or null when the active link
 * is last, is absent, or parsing fails.
 */
fun parseNextPage(html: String): String? {
    val doc = HtmlParser.parse(html)
    try {
        doc.selectFirst("div.pagination").select("a").apply {
            forEachIndexed { i, it ->
                if (it.attr("class") == "active_page" && i < size - 1) {
                    return this[i + 1].selectFirst("a").attr("href")
                }
            }
        }
    } catch (e: Exception) {
        Logger.log("Parser", "nextPage null")
    }
    return null
}
