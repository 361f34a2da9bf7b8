/*
 * Scrapes the AnimeHay site to supply genres, the newest listing, series details, search results,
 * sub-listings and playable stream links to the app's Loader framework. Listing and detail pages
 * are fetched through AnimeHay.instance and handed to AnimeHayParser. Link discovery starts in
 * emitAllLinks, which walks each iframe on an episode page and sends its src to a host-specific
 * helper (P2P playlist, HLS master, lotus page, cca.php player or encoded embed). It then scans
 * the page's inline script as a fallback. Each helper pushes one list of LinkPlay per discovered
 * source into the shared emitter and catches its own exceptions.
 */
package unnamed

import android.util.Base64
import org.json.JSONArray
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getAnimeSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.Locale
import java.util.regex.Pattern

class AnimeHayLoader : Loader() {
    override val rating: Long = 0
    /**
     * Nullable view of the genre list built by emitGenres. The JvmName keeps its JVM getter from
     * clashing with the getGenres() function declared below.
     */
    @get:JvmName("genresOrNull")
    val genres: Observable<List<AnimeItem?>?>
        get() = Observable.create { e -> emitGenres(e) }

    /**
     * Drops null entries from the genres stream so callers receive non-null elements.
     */
    override fun getGenres(): Observable<List<AnimeItem>> = genres.map { it.filterNotNull() }

    /**
     * Emits at most one item, the first entry of the series listing, and then completes.
     */
    override val latestAnime: Observable<Anime?>
        get() = Observable.create { e -> emitFirstAnime(e) }

    /**
     * Returns the anime as enriched by the parser. If the request or parsing throws, the same
     * object comes back unchanged. The body is force-unwrapped, so a missing body also lands in
     * the catch.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val r = AnimeHay.instance.getWithReferer(anime.url, AnimeHay.baseUrl).execute().body()!!
            return AnimeHayParser.parseAnimeDetail(r.string(), anime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return anime
    }

    /**
     * The emitter is cast to the nullable-element list type that every emit helper here takes.
     * Generics are erased at runtime, so the cast itself never fails.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) = emitAllLinks(episode, emitter as ObservableEmitter<List<LinkPlay?>?>)

    private fun emitAllLinks(episode: Episode, emitter: ObservableEmitter<List<LinkPlay?>?>) {
        try {
            // The episode page is requested with itself as referer. Its HTML is kept in r_str and
            // reused after the iframe loop for the script fallback.
            val r = AnimeHay.instance.getWithReferer(episode.url, episode.url).execute().body()!!
            val r_str: String = r.string()
            // Matches each iframe element with no '<' inside its opening tag or body, from the
            // opening tag through the closing tag. Every embedded player on the page is visited in
            // document order.
            val p = Pattern.compile("<iframe[^<]+<\\/iframe>")
            val match = p.matcher(r_str)
            while (match.find()) {
                // A failure inside one iframe is logged and the loop moves on to the next iframe.
                try {
                    val iframe = match.group()
                    var src: String = RegexUtil.groupOrDefault(iframe, "src=\"([^\"]+)", 1, "")
                    if (src.startsWith("/")) {
                        src = RegexUtil.originOf(episode.url).toString() + src
                    }
                    Logger.debug("ANIMEHAY", src)
                    // An iframe without a src attribute leaves src empty and emits nothing.
                    if (src.length > 0) {
                        // Branches are tried in order and the first match wins: a /play/<id> path,
                        // a cca.php player, an ojist host, any src containing "lotus", and finally
                        // an embed with a link= parameter.
                        if (RegexUtil.groupOrDefault(src, "\\/play\\/([^\\/]+)", 1, "").length > 0) {
                            emitP2pLinks(src, episode.url, emitter)
                            continue
                        } else if (src.contains("cca.php")) {
                            // The cca.php page is loaded with the episode as referer, and its
                            // player div's data-file attribute is read. An m3u8 file is expanded
                            // through emitHlsLinks and an mp4 file becomes one direct link. Any
                            // other ending emits nothing.
                            val doc = run {
                                val body = AnimeHay.instance.getWithReferer(src, episode.url).execute().body()!!
                                HtmlParser.parse(body.string())
                            }
                            // Starts as an empty string, so an absent player div leaves nothing to
                            // emit.
                            var dataFile: String? = ""
                            val playerDetail = doc.selectFirst("div.videoplayerDetail")
                            if (playerDetail != null) {
                                dataFile = playerDetail.attr("data-file")
                            }
                            if (dataFile!!.length > 0) {
                                if (dataFile.endsWith("m3u8")) {
                                    emitHlsLinks(dataFile, src, emitter)
                                } else if (dataFile.endsWith("mp4")) {
                                    emitter.onNext(
                                        listOf(
                                            LinkPlay(
                                                dataFile,
                                                "[" + getAnimeSource().animeSourceCode + "][DR]",
                                                userAgent = HeaderGenerator.generate(false)
                                            )
                                        )
                                    )
                                }
                            }
                            continue
                        } else if (src.contains("ojist")) {
                            // The final URL after any redirects is taken from the raw response's
                            // request. It serves as the referer and as the base for a relative
                            // file path.
                            val res = AnimeHay.instance.getWithReferer(src, episode.url).execute()
                            val host: String = res.raw().request.url.toUrl().toString()
                            // Takes the first quoted value after a "file" key. If that value is
                            // not absolute, the scheme and host of the final URL are prefixed to
                            // it.
                            var f = RegexUtil.findGroup(res.body()!!.string(), "file\"[^\"]+\"([^\"]+)", 1)
                            f = (if (!f.startsWith("http")) RegexUtil.findMatch(host, "https?:\\/\\/[^\\/]+")
                                .toString() else "") + f
                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        f,
                                        "[" + getAnimeSource().animeSourceCode + "][DR]",
                                        referer = host
                                    )
                                )
                            )
                            continue
                        } else if (Regex("lotus").containsMatchIn(src)) {
                            // A lotus src ending in m3u8 is already a playlist, and one ending in
                            // .mp4 is skipped. Anything else is treated as a page to scrape in
                            // emitLotusLinks.
                            if (src.endsWith("m3u8")) {
                                emitHlsLinks(src, episode.url, emitter)
                            } else if (!src.endsWith(".mp4")) {
                                emitLotusLinks(src, episode.url, emitter)
                            }
                            continue
                        } else if (RegexUtil.findGroup(src, "link=(.+)", 1).length > 0) {
                            Logger.debug("ANIMEHAY EMBED", src)
                            // The embed URL carries the real link Base64-encoded
                            val link: String = String(Base64.decode(RegexUtil.findGroup(src, "link=(.+)", 1), 0))
                            // A decoded lotus m3u8 is expanded into its variants. Every other
                            // decoded link is emitted as a single entry with quality 720.
                            if (link.contains("lotus")) {
                                if (link.endsWith("m3u8")) {
                                    emitHlsLinks(link, episode.url, emitter)
                                } else {
                                    emitter.onNext(
                                        listOf(
                                            LinkPlay(
                                                link,
                                                "[" + getAnimeSource().animeSourceCode + "][DR]",
                                                720
                                            )
                                        )
                                    )
                                }
                            } else {
                                emitter.onNext(
                                    listOf(
                                        LinkPlay(
                                            link,
                                            "[" + getAnimeSource().animeSourceCode + "][DR]",
                                            720
                                        )
                                    )
                                )
                            }
                            continue
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }
            // Runs once after all iframes, whatever they produced, so sources embedded in the page
            // script are emitted in addition to the iframe results.
            emitLinksFromScript(r_str, episode.url, emitter)
        } catch (ei: Exception) {
            Logger.error(ei)
        }
    }

    /**
     * Episodes come from what fetchAnimeDetails already parsed. No request is made and
     * lookingSeason is not used.
     */
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode?>? {
        return anime.episodes
    }

    override fun getSubAnimes(anime: Anime): Observable<List<Anime?>?>? {
        return Observable.create { e -> emitSubAnimes(anime, e) }
    }

    /**
     * The keyword is lowercased and its spaces become hyphens, e.g. "One Piece" becomes
     * "one-piece", and the result is the only argument to getWithReferer. The year, lookingSeason
     * and imdbId parameters are not used. Any failure returns an empty list.
     */
    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime?>? {
        try {
            return AnimeHayParser.parseAnimeList(
                HttpUtils.fetchString(
                    AnimeHay.instance
                        .getWithReferer(
                            keyword.lowercase(Locale.ROOT).replace(" ", "-")
                        )
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    override val source: AnimeSource get() {
        return AnimeSource.ANIMEHAY
    }

    /**
     * Tries three strategies in order. First, every quoted "file": "...mp4" value is collected
     * into one list. Next, each JSON array following "source" is emitted as its own list.
     * Otherwise, the first file in a "sources": [...] array is expanded, but only if it is an m3u8
     * playlist.
     */
    fun emitLinksFromScript(html: String, referrer: String, xr: ObservableEmitter<List<LinkPlay?>?>) {
        var jsonStr: String
        try {
            if (RegexUtil.groupOrDefault(html, "file\\\": \\\"(.+\\.mp4)\"", 1, "").length > 0) {
                val m = Pattern.compile("file\\\": \\\"(.+\\.mp4)\"").matcher(html)
                val playList: MutableList<LinkPlay?> = ArrayList<LinkPlay?>()
                while (m.find()) {
                    jsonStr = m.group(1)
                    playList.add(
                        LinkPlay(
                            jsonStr,
                            "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][DR]",
                            userAgent = HeaderGenerator.generate(false)
                        )
                    )
                }
                xr.onNext(playList)
            } else if (RegexUtil.findGroup(html, "source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])", 1).length > 0) {
                val m = Pattern.compile("source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])").matcher(html)
                while (m.find()) {
                    // Escaped quotes are unescaped so that JSON embedded in a JavaScript string
                    // literal can be parsed.
                    jsonStr = m.group(1).replace("\\\"", "\"")
                    val jsonSources = JSONArray(jsonStr)
                    val sources = ArrayList<LinkPlay?>()
                    for (i in 0 until jsonSources.length()) {
                        val src = jsonSources.getJSONObject(i)
                        val file = src.getString("file")
                        // Quality is 720 when there is no label. With a label, the digits before
                        // "p" are used, e.g. "1080p" gives 1080, and a label without that form
                        // gives 360.
                        var quality = 720
                        if (src.has("label")) {
                            val label = src.getString("label")
                            quality = RegexUtil.groupOrDefault(label, "(\\d+)p", 1, "360").toInt()
                        }
                        sources.add(
                            LinkPlay(
                                file,
                                "[" + getAnimeSource().animeSourceCode + "][DR]",
                                quality,
                                referer = referrer,
                                range = "bytes=0-"
                            )
                        )
                    }
                    // Each matched array becomes one emission, so several source blocks on the
                    // page produce several lists.
                    xr.onNext(sources)
                }
            } else {
                // This pattern captures a bracketed array that may span lines. If nothing matches,
                // the empty string makes JSONArray throw, and the catch prints the error.
                val rawJson = RegexUtil.groupOrDefault(html, "sources\\\": (\\[(\\n|[^\\]])+\\])", 1, "")
                val file = JSONArray(rawJson).getJSONObject(0).getString("file")
                if (file.endsWith("m3u8")) {
                    emitHlsLinks(file, referrer, xr)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests the /play/ URL only to learn its final URL after redirects, then closes the body
     * unread. An empty final URL emits nothing.
     */
    fun emitP2pLinks(url: String, referrer: String, xr: ObservableEmitter<List<LinkPlay?>?>) {
        try {
            val res = AnimeHay.instance.getWithReferer(url, referrer).execute()
            val host: String = res.raw().request.url.toUrl().toString()
            res.body()?.close()
            if (host.length > 0) {
                // The HLS playlist lives on the embed's host under the embed's id
                val domain: String = RegexUtil.findMatch(host, "https?:\\/\\/[^\\/]+").toString()
                val id: String = RegexUtil.findMatch(host, "(?<=id\\=).+").toString()
                // For example, an origin D with id=abc gives D/hls/abc/abc.playlist.m3u8.
                val m3u8 = "$domain/hls/$id/$id.playlist.m3u8"
                val iptvRes = AnimeHay.instance.getWithReferer(m3u8, host).execute()
                // Requires BANDWIDTH and then RESOLUTION, followed by a URI on the next line. The
                // height becomes the quality, and the URI is prefixed with the domain. For
                // example, RESOLUTION=1280x720 with "/v/720.m3u8" gives quality 720 at domain +
                // "/v/720.m3u8".
                val p = Pattern.compile("#EXT-X-STREAM-INF:BANDWIDTH=\\d+,RESOLUTION=\\d+x(\\d+)\\n(.+)")
                val m = p.matcher(iptvRes.body()!!.string())
                val playList: MutableList<LinkPlay?> = ArrayList<LinkPlay?>()
                while (m.find()) {
                    val quality = m.group(1).toInt()
                    val lnk = domain + m.group(2)
                    playList.add(
                        LinkPlay(
                            lnk,
                            "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][P2P]",
                            quality,
                            referer = host
                        )
                    )
                }
                // Emitted even when no variant matched.
                xr.onNext(playList)
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Looks in the raw page for an absolute .m3u8 URL somewhere after "link". If none is found, it
     * falls back to the player div's data-file attribute. The result, possibly empty, is passed on
     * to emitHlsLinks.
     */
    fun emitLotusLinks(url: String, referrer: String, e: ObservableEmitter<List<LinkPlay?>?>) {
        try {
            val r_str = AnimeHay.instance.get(url).execute().body()!!.string()
            var cdn = RegexUtil.findGroup(r_str, "link.+(http.+\\.m3u8)", 1)
            if (cdn.length == 0) {
                var playerDetail: String = ""
                val doc = HtmlParser.parse(r_str)
                val el = doc.selectFirst("div.videoplayerDetail")
                if (el != null) {
                    playerDetail = el.attr("data-file")
                }
                cdn = playerDetail
            }
            emitHlsLinks(cdn, url, e)
        } catch (ex: Exception) {
            Logger.error(ex)
        }
    }

    /**
     * Downloads a master playlist and turns each stream variant into a LinkPlay whose quality is
     * the resolution height. The list is emitted after the try block, so an empty list is still
     * emitted when the request or parsing fails.
     */
    fun emitHlsLinks(hls: String, referrer: String, e: ObservableEmitter<List<LinkPlay?>?>) {
        val finalList: MutableList<LinkPlay?> = ArrayList<LinkPlay?>()
        try {
            // URLs containing "lotus" are requested with the lotus site as referer, and all others
            // without one.
            val masterRes = (if (hls.contains("lotus")) AnimeHay.instance.getWithReferer(hls, "https://lotus.vn")
                .execute() else AnimeHay.instance.get(hls).execute())
            val m3u8Pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
            val m = m3u8Pattern.matcher(masterRes.body()!!.string())
            while (m.find()) {
                val quality = m.group(1).toInt()
                val link = m.group(2)
                val lp = LinkPlay(
                    link, "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][ST]",
                    quality, userAgent = HeaderGenerator.generate(false)
                )
                // Variants served from lotuscdn get matching Referer and Origin headers for
                // playback.
                if (link.contains("lotuscdn")) {
                    lp.setRefererHeader("https://lotus.vn")
                    lp.setOriginHeader("https://lotus.vn")
                }
                finalList.add(lp)
            }
        } catch (ex: Exception) {
            Logger.error(ex)
        }
        e.onNext(finalList)
    }

    companion object {
        /**
         * Loads the /phim-bo listing and emits only its first entry. onComplete is always called,
         * so the stream completes empty after an error or an empty page.
         */
        private fun emitFirstAnime(e: ObservableEmitter<Anime?>) {
            try {
                var r = AnimeHay.instance.getWithReferer(AnimeHay.baseUrl + "/phim-bo", AnimeHay.baseUrl).execute().body()!!
                val list = AnimeHayParser.parseAnimeList(r.string())
                if (!list.isEmpty()) {
                    val anime = list[0]
                    e.onNext(anime)
                }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
            e.onComplete()
        }

        /**
         * Reads the genre links, anchors whose href matches /the-loai/, from the home page's
         * dropdown menus. Whatever was collected before an error is still emitted, followed by
         * completion.
         */
        private fun emitGenres(e: ObservableEmitter<List<AnimeItem?>?>) {
            val list= ArrayList<AnimeItem?>()
            try {
                val doc = HtmlParser.parse(HttpUtils.fetchString(AnimeHay.instance.get(AnimeHay.baseUrl)))
                val genres = doc.select("div.dropdown-menu").select("a[href~=/the-loai/]")
                for (a in genres) {
                    val link = a.attr("href")
                    val title = a.text()
                    list.add(
                        AnimeItem(
                            AnimeLink(link, title, HeaderProvider.defaultHeaders(), AnimeSource.ANIMEHAY)
                        )
                    )
                }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
            e.onNext(list)
            e.onComplete()
        }

        /**
         * Emits exactly one list and then completes. The list is the parsed listing at anime.link,
         * or an empty list on error or when there is no link.
         */
        private fun emitSubAnimes(anime: Anime, ex: ObservableEmitter<List<Anime?>?>) {
            if (anime.link != null) {
                try {
                    val r = AnimeHay.instance.getWithReferer(anime.link, AnimeHay.baseUrl).execute()
                    val list = AnimeHayParser.parseAnimeList(r.body()!!.string())
                    ex.onNext(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ex.onNext(emptyList())
                }
            } else {
                ex.onNext(ArrayList())
            }
            ex.onComplete()
        }
    }
}
