/*
 * Stand-in for the servers the app talks to and that cannot be reached here: the film database's
 * API (version 3), the app's collections service, two streaming sites (Cineb's HTML pages and
 * Filmzie's JSON API) and four video hosts (Voe, a plain page, Mixdrop, a page with a packed
 * script, whose files it sizes, Vidlox, a page naming an HLS master playlist, and Muvix, a one-line
 * player config), the film database's images (posters, backdrops, profiles), an
 * IP-location service and two subtitle services (OpenSubtitles' REST search and its gzipped files,
 * YIFY Subtitles' film pages and zipped files). Not part of the app: the start and the tests run it
 * on this machine and point the app's settings at it ([settings]), as the remote config would. It
 * answers from a small data file (stubs/data/catalog.json), computing each answer from the request.
 * Each site listens on its own port, as each has its own address.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(dataFile: File = File("stubs/data/catalog.json")) {
    private val data = JSONObject(dataFile.readText())
    private val movies = objects("movies")
    private val series = objects("tv")
    private val people = objects("people")
    private val subtitles = data.optJSONObject("subtitles")?.optJSONArray("files").objects()
    private val sites: Map<String, (HttpExchange) -> Any?> = mapOf(
        "tmdb" to ::answer, "cineb" to ::cineb, "filmzie" to ::filmzie, "voe" to ::voe, "mixdrop" to ::mixdrop,
        "vidlox" to ::vidlox, "ipapi" to ::ipLocation, "opensubtitles" to ::openSubtitles, "yifysubtitles" to ::yify,
        "muvix" to ::muvix
    )
    private val servers = sites.mapValues { (_, answer) ->
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    when (val body = answer(exchange)) {
                        // A 404 body carries only status_message, while the film database's error
                        // bodies also carry a status_code.
                        null -> send(exchange, 404, """{"status_message":"not found"}""")
                        is Page -> send(exchange, 200, body.text, body.type, body.length)
                        is Bytes -> sendBytes(exchange, body.bytes, body.type)
                        else -> send(exchange, 200, body.toString())
                    }
                } catch (e: Exception) {
                    send(exchange, 500, """{"status_message":"${e.message}"}""")
                }
            }
        }
    }

    /** A site's address, e.g. http://127.0.0.1:40123 */
    fun url(site: String): String = "http://127.0.0.1:${servers.getValue(site).address.port}"

    /** The film database's address. */
    val url: String get() = url("tmdb")

    /**
     * What the remote config gives the app to run on this server: the keys the app reads its
     * addresses from (the film database's API and images: "themoviedb", "tmdb"), with this server's
     * addresses, and the streaming sources it serves turned on.
     */
    val settings: Map<String, String>
        get() = mapOf(
            "themoviedb" to url("tmdb"), "tmdb" to url("tmdb"), "collection_api" to url("tmdb"), "cineb" to url("cineb"),
            "filmzie" to url("filmzie"), "voe" to url("voe"), "mixdrop" to url("mixdrop"), "vidlox" to url("vidlox"),
            "opensubtitles" to url("opensubtitles"), "yifysubtitles" to url("yifysubtitles"),
            "sources_init" to "CINEB,FILMZIE"
        )

    fun start(): StandInServer = apply { servers.values.forEach { it.start() } }

    fun stop() = servers.values.forEach { it.stop(0) }

    /** A text answer; [length], when given, is the size a HEAD request is told (a file's size). */
    private class Page(val text: String, val type: String = "text/html; charset=utf-8", val length: Long? = null)

    /** A file's bytes (an image, a subtitle file) and their type. */
    private class Bytes(val bytes: ByteArray, val type: String)

    private fun answer(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.rawPath.trimEnd('/').split('/').filter { it.isNotEmpty() }
        val query = params(exchange.requestURI.rawQuery)
        if (path.firstOrNull() == "collections") return collections()
        if (path.size == 4 && path[0] == "t" && path[1] == "p") return image("/" + path[3])
        /**
         * Any non-empty api_key is accepted, and a missing one gives 404 here, unlike the film
         * database, which answers 401 to a missing or invalid key.
         */
        if (path.firstOrNull() != "3" || query["api_key"].isNullOrEmpty()) return null
        val route = path.drop(1)
        /**
         * The page is not checked. A page below 1 makes drop take a negative count, which throws
         * and is answered 500, while the film database rejects such a page with its own error
         * message.
         */
        val page = query["page"]?.toIntOrNull() ?: 1
        return when {
            // Search matches every query word as a substring of the name, ignoring case, so "man"
            // also finds "Batman". Films come before series, not ordered by relevance.
            route == listOf("search", "multi") -> page(search(movies, query) + search(series, query), page)
            route == listOf("search", "movie") -> page(search(movies, query), page)
            route == listOf("search", "tv") -> page(search(series, query), page)
            route == listOf("genre", "movie", "list") -> JSONObject().put("genres", data.getJSONArray("genres"))
            route == listOf("discover", "movie") -> page(movies.filter { hasGenre(it, query["with_genres"]) }, page)
            route.size == 3 && route[0] == "trending" -> page(byPopularity(titles(route[1])), page)
            route.size == 2 && route[1] == "popular" -> page(byPopularity(titles(route[0])), page)
            route.size == 2 && route[1] == "top_rated" -> page(titles(route[0]).sortedByDescending { it.optDouble("vote_average") }, page)
            route.size == 2 && route[0] == "list" -> list(route[1])
            route.size == 2 && route[0] == "collection" -> collection(route[1])
            route.size == 2 && route[0] == "person" -> find(people, route[1])?.let { person(it) }
            route.size == 3 && route[0] == "person" && route[2] == "movie_credits" -> credits(route[1])
            route.size == 2 -> find(titles(route[0]), route[1])?.let { details(route[0], it) }
            route.size == 3 -> find(titles(route[0]), route[1])?.let { extra(route[0], it, route[2]) }
            else -> null
        }
    }

    private fun titles(type: String) = when (type) {
        "movie" -> movies
        "tv" -> series
        "all" -> movies + series
        else -> emptyList()
    }

    /** Titles whose name contains every word of the query, ignoring case. */
    private fun search(titles: List<JSONObject>, query: Map<String, String>): List<JSONObject> {
        val words = query["query"].orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return titles.filter { title -> words.all { name(title).lowercase().contains(it) } }
    }

    private fun page(results: List<JSONObject>, page: Int, size: Int = 20): JSONObject {
        val totalPages = maxOf(1, (results.size + size - 1) / size)
        val items = results.drop((page - 1) * size).take(size).map { summary(it) }
        return JSONObject().put("page", page).put("total_pages", totalPages)
            .put("total_results", results.size).put("results", JSONArray(items))
    }

    /** What a list answer holds of a title: its fields but the details-only ones. */
    private fun summary(title: JSONObject): JSONObject {
        val out = JSONObject(title.toString())
        for (key in listOf("seasons", "cast", "videos", "external_ids", "belongs_to_collection", "runtime", "imdb_id", "production_countries"))
            out.remove(key)
        out.put("media_type", if (title.has("first_air_date")) "tv" else "movie")
        return out
    }

    private fun details(type: String, title: JSONObject): JSONObject {
        val out = JSONObject(title.toString())
        out.remove("cast")
        out.remove("videos")
        out.remove("external_ids")
        out.put("genres", JSONArray(genreIds(title).mapNotNull { id -> objects("genres").firstOrNull { it.getInt("id") == id } }))
        if (type == "tv") {
            val aired = out.getJSONArray("seasons")
            out.put("number_of_seasons", aired.length())
        }
        return out
    }

    private fun extra(type: String, title: JSONObject, what: String): Any? = when (what) {
        "external_ids" -> title.optJSONObject("external_ids") ?: JSONObject()
        "credits" -> JSONObject().put("id", title.getInt("id")).put("cast", JSONArray(
            title.optJSONArray("cast").objects().mapNotNull { role ->
                find(people, role.getInt("person").toString())?.let { person ->
                    JSONObject().put("id", person.getInt("id")).put("cast_id", role.getInt("order"))
                        .put("credit_id", "${title.getInt("id")}-${person.getInt("id")}")
                        .put("name", person.getString("name")).put("character", role.getString("character"))
                        .put("profile_path", person.getString("profile_path"))
                }
            }))
        "videos" -> JSONObject().put("id", title.getInt("id")).put("results", title.optJSONArray("videos") ?: JSONArray())
        "recommendations" -> page(titles(type).filter { other ->
            other.getInt("id") != title.getInt("id") && genreIds(other).any { it in genreIds(title) }
        }, 1)
        else -> null
    }

    private fun person(person: JSONObject) = JSONObject(person.toString())

    private fun credits(personId: String): JSONObject {
        val id = personId.toIntOrNull()
        val roles = movies.filter { movie -> movie.optJSONArray("cast").objects().any { it.getInt("person") == id } }
        return JSONObject().put("id", id).put("cast", JSONArray(roles.map { summary(it) }))
    }

    private fun list(id: String): JSONObject? {
        val list = objects("lists").firstOrNull { it.get("id").toString() == id } ?: return null
        val items = list.getJSONArray("items").ints().mapNotNull { find(movies, it.toString()) ?: find(series, it.toString()) }
        return JSONObject().put("id", id).put("name", list.getString("name")).put("items", JSONArray(items.map { summary(it) }))
    }

    private fun collection(id: String): JSONObject? {
        val parts = movies.filter { it.optJSONObject("belongs_to_collection")?.get("id")?.toString() == id }
        if (parts.isEmpty()) return null
        val info = parts.first().getJSONObject("belongs_to_collection")
        return JSONObject().put("id", info.get("id")).put("name", info.getString("name")).put("parts", JSONArray(parts.map { summary(it) }))
    }

    /** The curated collections and lists: every collection the films belong to and every list. */
    private fun collections(): JSONArray {
        val out = JSONArray()
        movies.mapNotNull { it.optJSONObject("belongs_to_collection") }.distinctBy { it.get("id").toString() }.forEach {
            out.put(JSONObject().put("id", it.get("id").toString()).put("name", it.getString("name"))
                .put("poster", "https://image.tmdb.org/t/p/w500" + it.getString("poster_path")).put("api", "collection"))
        }
        objects("lists").forEach {
            out.put(JSONObject().put("id", it.get("id").toString()).put("name", it.getString("name"))
                .put("poster", "https://image.tmdb.org/t/p/w500" + it.getString("poster_path")).put("api", "list"))
        }
        return out
    }

    // Cineb: HTML pages and ajax fragments. A title's page is /movie/watch-<slug>-<id> or
    // /tv/watch-<slug>-<id>; seasons are <id>-<n>, episodes <id>-<n>-<m>; each title or episode
    // has a server on Voe and one on Mixdrop, whose embed addresses get_link gives, after one on
    // UpCloud, a host not served here, whose get_link fails.
    private fun cineb(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.rawPath
        val parts = path.split('/').filter { it.isNotEmpty() }
        return when {
            path == "/ajax/search" && exchange.requestMethod == "POST" -> {
                val keyword = params(exchange.requestBody.readBytes().toString(Charsets.UTF_8))["keyword"].orEmpty()
                val found = search(movies, mapOf("query" to keyword)) + search(series, mapOf("query" to keyword))
                Page(found.joinToString("") { title ->
                    val kind = if (title.has("first_air_date")) "tv" else "movie"
                    """<a href="/$kind/watch-${slug(title)}-${title.getInt("id")}"><h3 class="film-name">${name(title)}</h3>""" +
                        """<div class="film-infor">${date(title).take(4)} ${if (kind == "tv") "TV" else "Movie"}</div></a>"""
                })
            }
            parts.size == 2 && parts[0] in listOf("movie", "tv") -> titleById(parts[1].substringAfterLast('-'))?.let {
                Page("""<h2 class="heading-name">${name(it)}</h2><div class="row-line">Released: ${date(it)}</div>""")
            }
            path.startsWith("/ajax/v2/tv/seasons/") -> find(series, parts.last())?.let { show ->
                Page(seasons(show).joinToString("") { """<a class="ss-item" data-id="${show.getInt("id")}-$it">Season $it</a>""" })
            }
            path.startsWith("/ajax/v2/season/episodes/") -> {
                val (id, season) = parts.last().split('-').let { it[0] to it[1].toInt() }
                find(series, id)?.let { show ->
                    Page((1..episodeCount(show, season)).joinToString("") { """<a data-id="$id-$season-$it">Eps $it: Episode $it</a>""" })
                }
            }
            path.startsWith("/ajax/movie/episodes/") -> find(movies, parts.last())?.let { movie ->
                val id = movie.getInt("id")
                Page(HOSTS.joinToString("") { """<a data-linkid="$id-$it" href="/watch-movie/watch-${slug(movie)}-$id.$it">$it</a>""" })
            }
            path.startsWith("/ajax/v2/episode/servers/") ->
                Page(HOSTS.joinToString("") { """<a data-id="${parts.last()}-$it">$it</a>""" })
            path.startsWith("/ajax/get_link/") -> {
                val id = parts.last()
                when (id.substringAfterLast('-')) {
                    "voe" -> JSONObject().put("type", "iframe").put("link", "https://voe.sx/e/${id.substringBeforeLast('-')}")
                    "mixdrop" -> JSONObject().put("type", "iframe").put("link", "https://mixdrop.co/e/${id.substringBeforeLast('-')}")
                    else -> null
                }
            }
            else -> null
        }
    }

    // Filmzie: a JSON API; streams are HLS master playlists with a 720p and a 480p variant.
    private fun filmzie(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        val query = params(exchange.requestURI.rawQuery)
        fun sources(file: String) = JSONObject().put("sources", JSONArray().put(JSONObject().put("file", file)))
        return when {
            parts == listOf("api", "v1", "titles", "search") -> {
                val found = search(movies, query) + search(series, query)
                JSONObject().put("data", JSONObject().put("data", JSONArray(found.map {
                    JSONObject().put("id", it.getInt("id").toString()).put("title", name(it)).put("released", date(it))
                        .put("type", if (it.has("first_air_date")) "series" else "movie")
                })))
            }
            parts.size == 5 && parts[4] == "seasons" -> find(series, parts[3])?.let { show ->
                JSONObject().put("data", JSONArray(seasons(show).map { season ->
                    JSONObject().put("seasonNumber", season).put("episodes", JSONArray((1..episodeCount(show, season)).map {
                        JSONObject().put("videoId", "${show.getInt("id")}-$season-$it").put("title", "Episode $it")
                    }))
                }))
            }
            parts.size == 5 && parts[4] == "videos" -> find(movies, parts[3])?.let { movie ->
                val id = movie.getInt("id")
                JSONObject().put("data", JSONArray()
                    .put(JSONObject().put("type", "TRAILER").put("source", sources("${url("filmzie")}/hls/$id-trailer/master.m3u8")))
                    .put(JSONObject().put("type", "MOVIE").put("source", sources("${url("filmzie")}/hls/$id/master.m3u8"))))
            }
            parts.size == 4 && parts[2] == "videos" ->
                JSONObject().put("data", JSONObject().put("source", sources("${url("filmzie")}/hls/${parts[3]}/master.m3u8")))
            parts.size == 3 && parts[0] == "hls" && parts[2] == "master.m3u8" -> Page(
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f\"\n720.m3u8\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=900000,CODECS=\"avc1.4d401e\",RESOLUTION=854x480\n480.m3u8\n",
                "application/vnd.apple.mpegurl")
            parts.size == 3 && parts[0] == "hls" -> Page(playlist(), "application/vnd.apple.mpegurl")
            else -> null
        }
    }

    // Voe: the embed page names its HLS stream and height in a plain script object.
    private fun voe(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        return when {
            parts.size == 2 && parts[0] == "e" -> Page(
                "<html><body><div id=\"player\"></div><script>\nvar sources = {\n 'hls': '${url("voe")}/media/${parts[1]}/master.m3u8',\n" +
                    " 'video_height': 1080,\n};\n</script></body></html>")
            parts.firstOrNull() == "media" -> Page(playlist(), "application/vnd.apple.mpegurl")
            else -> null
        }
    }

    // Mixdrop: the embed page hides the file's address in a script packed with P.A.C.K.E.R.
    private fun mixdrop(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        return when {
            parts.size == 2 && parts[0] == "e" -> {
                // the file's address is absolute (the real host gives "//host/..." for https, which
                // this plain-HTTP stand-in cannot serve)
                val file = "${url("mixdrop")}/media/${parts[1]}.mp4"
                val script = "MDCore.ref=\"${parts[1]}\";MDCore.wurl=\"$file\";MDCore.poster=\"\";"
                Page("<html><body><script>${pack(script)}</script></body></html>")
            }
            // A GET here gets an empty body; only a HEAD request is told a size, from mediaSize,
            // unlike the real host, which serves the video itself.
            parts.firstOrNull() == "media" -> Page("", "video/mp4", mediaSize(parts[1].removeSuffix(".mp4")))
            else -> null
        }
    }

    // Vidlox: the embed page lists its sources in a plain array; the master playlist ends each stream
    // line with its resolution and names the variants relative to itself.
    private fun vidlox(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        return when {
            parts.size == 2 && parts[0] == "e" ->
                Page("<script>var player = { sources: [\"${url("vidlox")}/hls/${parts[1]}/master.m3u8\"] };</script>")
            parts.size == 3 && parts[2] == "master.m3u8" -> Page("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\n" +
                "720.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=854x480\n480.m3u8\n", "application/vnd.apple.mpegurl")
            else -> null
        }
    }

    // Muvix: the player page /e/<n>, its config minified onto one line: the file's sources, then
    // subtitle file n
    private fun muvix(exchange: HttpExchange): Any? {
        val id = exchange.requestURI.rawPath.removePrefix("/e/")
        // Whatever path is asked, including one without /e/, gets a player page, since this
        // handler never answers 404.
        return Page("<script>jwplayer().setup({sources: [{\"file\":\"${url("muvix")}/media/$id.mp4\",\"label\":\"720p\"}]," +
            "tracks: [{\"file\":\"${url("opensubtitles")}/download/$id.srt\",\"kind\":\"captions\"}]});</script>")
    }

    // IP location (ipapi.co's /json/): the country of the caller's address, from the data file.
    private fun ipLocation(exchange: HttpExchange): Any? {
        if (exchange.requestURI.rawPath.trimEnd('/') != "/json") return null
        // The country comes only from the data file's ip_countries table, keyed by the caller's
        // address. An address not listed gets a null country_code, unlike ipapi.co, which locates
        // any public address.
        val address = exchange.remoteAddress.address.hostAddress
        return JSONObject().put("ip", address)
            .put("country_code", data.optJSONObject("ip_countries")?.optString(address, null) ?: JSONObject.NULL)
    }

    // OpenSubtitles' REST search: /search/[episode-<n>/]imdbid-<id>/[season-<n>/]sublanguageid-<code>
    // lists a film's or an episode's subtitles in one language; each file is /download/<id>.gz,
    // gzipped as OpenSubtitles serves it (/download/<id>.srt gives it plain).
    private fun openSubtitles(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        return when {
            parts.firstOrNull() == "search" -> {
                val query = parts.drop(1).associate { it.substringBefore('-') to it.substringAfter('-') }
                JSONArray(subtitles.withIndex().filter { (_, sub) ->
                    sub.getString("imdb_id") == "tt${query["imdbid"]}" && sub.getString("language") == query["sublanguageid"] &&
                        sub.optString("season") == query["season"].orEmpty() && sub.optString("episode") == query["episode"].orEmpty()
                }.map { (i, sub) ->
                    JSONObject().put("IDSubtitleFile", "${i + 1}").put("SubFileName", sub.getString("release") + ".srt")
                        .put("SubDownloadLink", "${url("opensubtitles")}/download/${i + 1}.gz")
                        .put("LanguageName", languageName(sub)).put("SubFormat", "srt").put("SubEncoding", "UTF-8")
                })
            }
            parts.size == 2 && parts[0] == "download" -> parts[1].substringBefore('.').toIntOrNull()
                ?.let { subtitles.getOrNull(it - 1) }?.let { subtitleFile(it, parts[1].substringAfter('.')) }
            else -> null
        }
    }

    // YIFY Subtitles: a film's page (/movie-imdb/tt<id>) lists its subtitles in every language, each
    // linking to /subtitles/<name>; the file is /subtitle/<name>.zip.
    private fun yify(exchange: HttpExchange): Any? {
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        val films = subtitles.filter { !it.has("season") }
        return when {
            parts.size == 2 && parts[0] == "movie-imdb" -> Page("<table class=\"other-subs\"><tbody>" +
                films.filter { it.getString("imdb_id") == parts[1] }.joinToString("") {
                    "<tr><td><span class=\"sub-lang\">${languageName(it)}</span></td>" +
                        "<td><a href=\"/subtitles/${yifyName(it)}\">subtitle ${it.getString("release")}</a></td></tr>"
                } + "</tbody></table>")
            parts.size == 2 && parts[0] == "subtitle" -> films.firstOrNull { yifyName(it) + ".zip" == parts[1] }?.let { subtitleFile(it, "zip") }
            else -> null
        }
    }

    private fun yifyName(sub: JSONObject) =
        "${sub.getString("release")}-${languageName(sub)}-yify".lowercase().replace(Regex("[^a-z0-9]+"), "-")

    private fun languageName(sub: JSONObject) = data.getJSONObject("subtitles").getJSONObject("languages").getString(sub.getString("language"))

    /**
     * A subtitle's SRT file, made from its cues ([start s, end s, text]), in the form asked: "srt"
     * plain, "gz" gzipped, "zip" in an archive beside a note, as YIFY's are.
     */
    private fun subtitleFile(sub: JSONObject, form: String): Bytes? {
        fun time(seconds: Double) = (seconds * 1000).toLong().let { "%02d:%02d:%02d,%03d".format(it / 3_600_000, it / 60_000 % 60, it / 1000 % 60, it % 1000) }
        val cues = sub.getJSONArray("cues")
        val srt = (0 until cues.length()).joinToString("\r\n") { i ->
            val cue = cues.getJSONArray(i)
            "${i + 1}\r\n${time(cue.getDouble(0))} --> ${time(cue.getDouble(1))}\r\n${cue.getString(2).replace("\n", "\r\n")}\r\n"
        }.toByteArray()
        val out = ByteArrayOutputStream()
        when (form) {
            "srt" -> out.write(srt)
            "gz" -> GZIPOutputStream(out).use { it.write(srt) }
            "zip" -> ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("YIFYSubtitles.txt"))
                zip.write("Downloaded from YIFY Subtitles".toByteArray())
                zip.putNextEntry(ZipEntry(sub.getString("release") + ".srt"))
                zip.write(srt)
            }
            else -> return null
        }
        return Bytes(out.toByteArray(), "application/octet-stream")
    }

    /** Packs a script as Dean Edwards' packer does (radix 36): its words become indexes into a word list. */
    private fun pack(script: String): String {
        val words = Regex("\\b\\w+\\b").findAll(script).map { it.value }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }
        val index = words.withIndex().associate { it.value to it.index.toString(36) }
        val payload = Regex("\\b\\w+\\b").replace(script) { index.getValue(it.value) }
            .replace("\\", "\\\\").replace("'", "\\'")
        return "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};if(!''.replace(/^/,String)){while(c--){d[c.toString(a)]=k[c]||c.toString(a)}k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}('$payload',36,${words.size},'${words.joinToString("|")}'.split('|'),0,{}))"
    }

    /**
     * A file's size as the host reports it: one MiB per minute of the film's runtime, or of the
     * series' episode runtime for an episode (<series>-<season>-<episode>); 0 (unknown) without one.
     */
    private fun mediaSize(id: String): Long = (find(movies, id)?.optLong("runtime")
        ?: find(series, id.substringBefore('-'))?.optJSONArray("episode_run_time")?.optLong(0) ?: 0L) * 1024 * 1024

    /** An image of the data file (a title's poster or backdrop, a person's profile): a small JPEG of its own colour. */
    private fun image(file: String): Bytes? {
        val known = (movies + series).flatMap { listOf(it.optString("poster_path"), it.optString("backdrop_path")) } +
            people.map { it.optString("profile_path") }
        if (file !in known) return null
        val picture = java.awt.image.BufferedImage(20, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // Every image is one 20×30 JPEG of a single colour, whatever size the path's third part
        // asks for, unlike the film database, which serves the image at the size named there (w500
        // and the like).
        for (x in 0 until 20) for (y in 0 until 30) picture.setRGB(x, y, file.hashCode() and 0xFFFFFF)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(picture, "jpg", out)
        return Bytes(out.toByteArray(), "image/jpeg")
    }

    /**
     * The playlist names a single 10-second segment that this server does not serve, so a player
     * gets a 404 when it fetches segment0.ts.
     */
    private fun playlist() = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nsegment0.ts\n#EXT-X-ENDLIST\n"

    private fun titleById(id: String) = find(movies, id) ?: find(series, id)

    private fun slug(title: JSONObject) = name(title).lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun date(title: JSONObject) = title.optString("release_date", title.optString("first_air_date"))

    private fun seasons(show: JSONObject) = show.getJSONArray("seasons").objects().map { it.getInt("season_number") }.filter { it > 0 }

    private fun episodeCount(show: JSONObject, season: Int) =
        show.getJSONArray("seasons").objects().firstOrNull { it.getInt("season_number") == season }?.getInt("episode_count") ?: 0

    private fun byPopularity(titles: List<JSONObject>) = titles.sortedByDescending { it.optDouble("popularity") }

    private fun hasGenre(title: JSONObject, genre: String?) = genre == null || genre.toIntOrNull() in genreIds(title)

    private fun genreIds(title: JSONObject) = title.optJSONArray("genre_ids").ints()

    private fun name(title: JSONObject) = title.optString("title", title.optString("name"))

    private fun find(titles: List<JSONObject>, id: String) = titles.firstOrNull { it.getInt("id").toString() == id }

    private fun objects(key: String) = data.optJSONArray(key).objects()

    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun JSONArray?.ints() = if (this == null) emptyList() else (0 until length()).map { getInt(it) }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json; charset=utf-8", length: Long? = null) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            // a HEAD answer sends no body, only the length a GET's body has (or the file's size)
            exchange.responseHeaders.set("Content-Length", (length ?: bytes.size.toLong()).toString())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            return
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendBytes(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val HOSTS = listOf("upcloud", "voe", "mixdrop")

        /** Runs the server until the process is stopped, printing its address. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(File(args.firstOrNull() ?: "stubs/data/catalog.json")).start()
            server.settings.forEach { (key, address) -> println("$key=$address") }
            Thread.currentThread().join()
        }
    }
}
