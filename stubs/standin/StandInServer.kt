/*
 * Stand-in for the servers the app talks to and that cannot be reached here: the film database's
 * API (version 3) and the app's collections service. Not part of the app: the start and the tests
 * run it on this machine and point the app's settings at it, as the remote config would. It answers
 * from a small data file (stubs/data/catalog.json), computing each answer from the request.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(dataFile: File = File("stubs/data/catalog.json")) {
    private val data = JSONObject(dataFile.readText())
    private val movies = objects("movies")
    private val series = objects("tv")
    private val people = objects("people")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address the app's settings point at, e.g. http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                val answer = answer(exchange)
                if (answer == null) send(exchange, 404, """{"status_message":"not found"}""")
                else send(exchange, 200, answer.toString())
            } catch (e: Exception) {
                send(exchange, 500, """{"status_message":"${e.message}"}""")
            }
        }
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.rawPath.trimEnd('/').split('/').filter { it.isNotEmpty() }
        val query = params(exchange.requestURI.rawQuery)
        if (path.firstOrNull() == "collections") return collections()
        if (path.firstOrNull() != "3" || query["api_key"].isNullOrEmpty()) return null
        val route = path.drop(1)
        val page = query["page"]?.toIntOrNull() ?: 1
        return when {
            route == listOf("search", "multi") -> page(search(movies, query) + search(series, query), page)
            route == listOf("search", "movie") -> page(search(movies, query), page)
            route == listOf("search", "tv") -> page(search(series, query), page)
            route == listOf("genre", "movie", "list") -> JSONObject().put("genres", data.getJSONArray("genres"))
            route == listOf("discover", "movie") -> page(movies.filter { hasGenre(it, query["with_genres"]) }, page)
            route.size == 3 && route[0] == "trending" -> page(byPopularity(titles(route[1])), page)
            route.size == 2 && route[1] == "popular" -> page(byPopularity(titles(route[0])), page)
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

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Runs the server until the process is stopped, printing its address. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(File(args.firstOrNull() ?: "stubs/data/catalog.json")).start()
            println(server.url)
            Thread.currentThread().join()
        }
    }
}
