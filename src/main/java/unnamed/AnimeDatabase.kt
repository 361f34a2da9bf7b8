/*
 * Keeps an anime app's local state in SQLite: favourites, subscriptions, recently played anime
 * with their last episode, per-episode playback positions, search keywords and saved collections.
 * Anime and collections are stored as Gson JSON text beside an id and an updated_at timestamp, and
 * reads turn them back into objects, newest first. Episode positions, favourites, recent plays,
 * subscriptions and keywords each have an export method that dumps the table to a JSON array
 * string and an import method that reads that string back. Each import checks with a query whether
 * the key exists before choosing update or insert. Callers share one instance obtained through
 * getInstance, which builds it on first use.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The database file is named AnimeDb and uses schema version 3. A fresh install goes through
 * onCreate, and a device holding version 1 or 2 goes through onUpgrade.
 */
class AnimeDatabase(private val context: Context) :
    SQLiteOpenHelper(context, "AnimeDb", null, 3) {
    /**
     * Reads every row of one anime table, newest updated_at first. Favourite and recent_play are
     * read here, and subscribe has the same columns. The table name is pasted into the SQL text,
     * so it must be one of the names created in onCreate.
     */
    fun queryAnimes(table: String): List<Anime> {
        readableDatabase.rawQuery("SELECT * FROM $table ORDER BY updated_at DESC", null).use { cursor ->
            val animes = arrayListOf<Anime>()
            val gson = Gson()
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndex("id"))
                val animeJson = cursor.getString(cursor.getColumnIndex("anime_json"))
                // The updatedAt on each returned anime comes from this column, not from any
                // timestamp inside the JSON, so the object agrees with the list order.
                val updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"))
                try {
                    if (id != null && !id.isBlank()) {
                        // rows without an id are skipped
                        val anime = gson.fromJson(animeJson, Anime::class.java)
                        anime.updatedAt = updatedAt
                        // Any episodes held in the stored JSON are discarded, so callers always
                        // get an empty episode list from this method.
                        anime.episodes = arrayListOf()
                        animes.add(anime)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // unreadable row: log it and drop it from the table
                    Log.wtf("AnimeDb", animeJson)
                    // The broken row is removed by its id while the read cursor is still open, so
                    // later reads of this table no longer meet it.
                    writableDatabase.delete(table, "id=?", arrayOf(id))
                }
            }
            return animes
        }
    }

    /**
     * Favourites come back newest first, ordered by the updated_at that setFavourite or
     * importFavourites stored.
     */
    val favourites: List<Anime>
        get() = queryAnimes("favourite")
    /**
     * Search keywords come back most recently used first, because saveKeyword refreshes updated_at
     * each time a keyword is saved again.
     */
    val keywords: List<String>
        get() {
            val keywords = arrayListOf<String>()
            readableDatabase.rawQuery("SELECT * FROM keywords ORDER BY updated_at DESC", null)
                .use { cursor ->
                    while (cursor.moveToNext()) keywords.add(
                        cursor.getString(cursor.getColumnIndex("keyword"))
                    )
                    return keywords
                }
        }

    /**
     * Recently played anime come back newest first, because setRecentPlay stamps the current time
     * on every play.
     */
    val recentPlays: List<Anime>
        get() = queryAnimes("recent_play")
    /**
     * Each row's data column holds a whole AnimeCollection as JSON. Unlike queryAnimes, this
     * getter catches no parse error, so such an error reaches the caller.
     */
    val collections: List<AnimeCollection>
        get() {
            val collections = arrayListOf<AnimeCollection>()
            val cursor = readableDatabase.rawQuery("SELECT * FROM collections ORDER BY updated_at DESC", null)
            cursor?.use {
                while (it.moveToNext()) {
                    val json = it.getString(it.getColumnIndex("data"))
                    val gson = Gson()
                    val keyword = gson.fromJson(json, AnimeCollection::class.java)
                    collections.add(keyword)
                }
            }
            return collections
        }
    
    /**
     * Returns the percentage watched, truncated to an integer. For example, a position of 30000
     * and a duration of 120000 give 30000*100/120000 = 25. Multiplying before dividing keeps the
     * result from collapsing to 0 under integer division. If no row exists, or the duration is 0,
     * the result is 0, which also avoids a division by zero.
     */
    fun getEpisodeProgress(episode: Episode): Int {
        readableDatabase.rawQuery(
            "SELECT current_position, duration FROM recent_episode_play WHERE id=?",
            arrayOf(episode.id)
        )
            .use { cursor ->
                if (cursor.count == 0) return 0
                cursor.moveToFirst()
                val current = cursor.getLong(cursor.getColumnIndex("current_position"))
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                return if (duration != 0L)
                    (current * 100 / duration).toInt()
                else 0
            }
    }

    /**
     * getInstance calls this empty method only to touch the lateinit field.
     */
    fun onPrepare() {
    }
    /**
     * The key is built as type + "_" + name, the same way saveCollection and collectionExists
     * build it. For example, type "a" and name "b" give "a_b".
     */
    fun deleteCollection(collection: AnimeCollection) {
        val id = collection.type + "_" + collection.name
        writableDatabase.delete("collections", "id=?", arrayOf(id))
    }

    fun deleteKeyword(keyword: String) {
        writableDatabase.delete("keywords", "keyword=?", arrayOf(keyword))
    }

    /**
     * Writes every saved episode position as an object with keys id, anime_id, current_position
     * and duration, which importRecentEpisodePlays reads back. Duration is read as a string, so it
     * appears as JSON text while current_position is a JSON number. After a JSONException, the
     * array built so far is still returned.
     */
    fun exportRecentEpisodePlays(): String {
        val array = JSONArray()
        try {
            readableDatabase.rawQuery("SELECT * FROM recent_episode_play", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex("id"))
                    val anime_id = cursor.getString(cursor.getColumnIndex("anime_id"))
                    val current_position = cursor.getLong(cursor.getColumnIndex("current_position"))
                    val duration = cursor.getString(cursor.getColumnIndex("duration"))

                    val json = JSONObject()
                    json.put("id", id)
                    json.put("anime_id", anime_id)
                    json.put("current_position", current_position)
                    json.put("duration", duration)

                    array.put(json)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return array.toString()
    }

    /**
     * Upserts each object by episode id. A JSONException, such as a missing key or malformed text,
     * ends the loop. Rows written before the bad entry stay in the table, because each row is
     * written on its own.
     */
    fun importRecentEpisodePlays(data: String) {
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val id = json.getString("id")
                val anime_id = json.getString("anime_id")
                val current_position = json.getLong("current_position")
                val duration = json.getString("duration")

                val item = ContentValues()
                item.put("anime_id", anime_id)
                item.put("current_position", current_position)
                item.put("duration", duration)

                // The id goes into the values only for an insert. An update finds the row through
                // the where clause instead.
                if (existsInTable(id, "recent_episode_play"))
                    writableDatabase.update("recent_episode_play", item, "id=?", arrayOf(id))
                else {
                    item.put("id", id)
                    writableDatabase.insert("recent_episode_play", "id", item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The anime_json column is exported as a string, so each object carries JSON text nested
     * inside JSON.
     */
    fun exportFavourites(): String {
        val array = JSONArray()
        try {
            readableDatabase.rawQuery("SELECT * FROM favourite", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex("id"))
                    val json = cursor.getString(cursor.getColumnIndex("anime_json"))
                    val updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"))
                    val item = JSONObject()
                    item.put("id", id)
                    item.put("anime_json", json)
                    item.put("updated_at", updatedAt)
                    array.put(item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return array.toString()
    }

    /**
     * The imported updated_at replaces the local one whether or not the row existed. This differs
     * from importRecentPlays, which only moves the timestamp forward.
     */
    fun importFavourites(data: String) {
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val id = json.getString("id")
                val animeJson = json.getString("anime_json")
                val updatedAt = json.getLong("updated_at")

                val item = ContentValues()
                item.put("anime_json", animeJson)
                item.put("updated_at", updatedAt)
                if (existsInTable(id, "favourite"))
                    writableDatabase.update("favourite", item, "id=?", arrayOf(id))
                else {
                    item.put("id", id)
                    writableDatabase.insert("favourite", "id", item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun exportRecentPlays(): String {
        val array = JSONArray()
        try {
            readableDatabase.rawQuery("SELECT * FROM recent_play", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex("id"))
                    val json = cursor.getString(cursor.getColumnIndex("anime_json"))
                    val date = cursor.getLong(cursor.getColumnIndex("updated_at"))
                    val last_episode = cursor.getString(cursor.getColumnIndex("last_episode"))
                    val item = JSONObject()
                    item.put("id", id)
                    item.put("anime_json", json)
                    item.put("updated_at", date)
                    item.put("last_episode", last_episode)
                    array.put(item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return array.toString()
    }

    fun importRecentPlays(data: String) {
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val id = json.getString("id")
                val animeJson = json.getString("anime_json")
                val date = json.getLong("updated_at")
                val lastEpisode = json.getString("last_episode")

                val item = ContentValues()
                item.put("anime_json", animeJson)
                item.put("last_episode", lastEpisode)
                // For example, a stored updated_at of 200 with an imported 100 keeps 200, and an
                // imported 300 sets 300. The anime JSON and last episode are replaced in both
                // cases.
                if (existsInTable(id, "recent_play")) {
                    writableDatabase.update("recent_play", item, "id=?", arrayOf(id))
                    // the timestamp only moves forward, never back
                    writableDatabase.execSQL("UPDATE recent_play SET updated_at=? WHERE id=? AND updated_at<?",arrayOf(date.toString(), id, date.toString()))
                }
                else {
                    item.put("id", id)
                    item.put("updated_at", date)
                    writableDatabase.insert("recent_play", "id", item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same layout as exportRecentPlays, with keys id, anime_json, updated_at and
     * last_episode, so both tables round-trip through the same shape.
     */
    fun exportSubscribes(): String {
        val array = JSONArray()
        try {
            readableDatabase.rawQuery("SELECT * FROM subscribe", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex("id"))
                    val json = cursor.getString(cursor.getColumnIndex("anime_json"))
                    val updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"))
                    val last_episode = cursor.getString(cursor.getColumnIndex("last_episode"))
                    val item = JSONObject()
                    item.put("id", id)
                    item.put("anime_json", json)
                    item.put("updated_at", updatedAt)
                    item.put("last_episode", last_episode)
                    array.put(item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return array.toString()
    }

    /**
     * The imported updated_at overwrites the local value unconditionally, as in importFavourites.
     */
    fun importSubscribes(data: String) {
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val id = json.getString("id")
                val animeJson = json.getString("anime_json")
                val updatedAt = json.getLong("updated_at")
                val lastEpisode = json.getString("last_episode")

                val item = ContentValues()
                item.put("anime_json", animeJson)
                item.put("last_episode", lastEpisode)
                item.put("updated_at", updatedAt)
                if (existsInTable(id, "subscribe"))
                    writableDatabase.update("subscribe", item, "id=?", arrayOf(id))
                else {
                    item.put("id", id)
                    writableDatabase.insert("subscribe", "id", item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // export keywords
    fun exportKeywords(): String {
        // The array is built newest first. Any Exception goes to Logger.log, and whatever rows
        // were collected before it are still returned.
        val array = JSONArray()
        try {
            readableDatabase.rawQuery("SELECT * FROM keywords ORDER BY updated_at DESC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val json = JSONObject()
                    json.put("keyword", cursor.getString(cursor.getColumnIndex("keyword")))
                    json.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")))
                    array.put(json)
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return array.toString()
    }

    // import keywords
    fun importKeywords(data: String) {
        try {
            val jsonArray = JSONArray(data)
            for(index in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(index)
                val keyword = json.getString("keyword")
                val updatedAt = json.getLong("updated_at")

                val item = ContentValues()
                item.put("keyword", keyword)
                item.put("updated_at", updatedAt)
                if (keywordExistsIn(keyword, "keywords"))
                    writableDatabase.update("keywords", item, "keyword=?", arrayOf(keyword))
                else
                    writableDatabase.insert("keywords", "keyword", item)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    /**
     * Returns the raw stored position, or 0 when the episode has no saved row. No unit conversion
     * is done here.
     */
    fun getEpisodePosition(episode: Episode): Long {
        readableDatabase.rawQuery(
            "SELECT current_position FROM recent_episode_play WHERE id=?",
            arrayOf(episode.id)
        )
            .use { cursor ->
                if (cursor.count == 0) return 0
                cursor.moveToFirst()
                return cursor.getLong(cursor.getColumnIndex("current_position"))
            }
    }

    /**
     * Returns the last episode id saved by setRecentPlay or importRecentPlays, or an empty string
     * when the anime has no recent_play row.
     */
    fun getLastEpisode(animeId: String): String {
        readableDatabase.rawQuery("SELECT last_episode FROM recent_play WHERE id=?", arrayOf(animeId))
            .use { cursor ->
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    return cursor.getString(cursor.getColumnIndex("last_episode"))
                }
            }
        return ""
    }

    /**
     * Upserts by episode id. The anime_id is stored so that setRecentPlay can remove all of an
     * anime's positions in one delete.
     */
    fun saveEpisodePosition(
        anime: Anime,
        episode: Episode,
        currentPosition: Long,
        duration: Long
    ) {
        val item = ContentValues()
        item.put("id", episode.id)
        item.put("anime_id", anime.id)
        item.put("current_position", currentPosition)
        item.put("duration", duration)
        if (episodeExists(episode.id)) {
            writableDatabase.update("recent_episode_play", item, "id=?", arrayOf(episode.id))
        } else {
            writableDatabase.insert("recent_episode_play", "id", item)
        }
    }

    /**
     * Because id is the primary key, saving a collection whose type and name are already stored
     * adds no second row, and the existing row stays as it was. collectionExists lets callers
     * check first.
     */
    fun saveCollection(collection: AnimeCollection) {
        val item = ContentValues()
        item.put("id", collection.type + "_" + collection.name)
        val json = Gson().toJson(collection)
        item.put("data", json)
        item.put("updated_at", System.currentTimeMillis())
        writableDatabase.insert("collections", "id", item)
    }

    fun setFavourite(anime: Anime, status: Boolean) {
        if (status) {
            val item = ContentValues()
            item.put("id", anime.id)
            item.put("anime_json", Gson().toJson(anime))
            // An updatedAt of 0 is replaced by the current time. Any other value is kept, such as
            // one that queryAnimes read back from the table.
            item.put("updated_at", if (anime.updatedAt == 0L) System.currentTimeMillis() else anime.updatedAt)
            writableDatabase.insert("favourite", "id", item)
        } else {
            writableDatabase.delete("favourite", "id=?", arrayOf(anime.id))
        }
    }


    /**
     * With status true, the row is upserted and stamped with the current time, which moves it to
     * the top of recentPlays. The episodes and tags lists are cleared on the passed anime object
     * itself before it is serialized, so the caller sees them emptied.
     */
    fun setRecentPlay(anime: Anime, episodeId: String, status: Boolean) {
        if (status) {
            val item = ContentValues()
            anime.episodes = arrayListOf()
            anime.tags = arrayListOf()
            item.put("id", anime.id)
            item.put("anime_json", Gson().toJson(anime))
            item.put("last_episode", episodeId)
            item.put("updated_at", System.currentTimeMillis())
            if (isRecentPlay(anime.id))
                writableDatabase.update("recent_play", item, "id=?", arrayOf(anime.id))
            else
                writableDatabase.insert("recent_play", "id", item)
        } else {
            writableDatabase.delete("recent_play", "id=?", arrayOf(anime.id))
            // Removing an anime from recent plays also drops every saved episode position that
            // carries its anime_id.
            writableDatabase.delete("recent_episode_play", "anime_id=?", arrayOf(anime.id))
        }
    }

    fun setSubscribed(anime: Anime, status: Boolean) {
        if (status) {
            val item = ContentValues()
            item.put("id", anime.id)
            item.put("anime_json", Gson().toJson(anime))
            // The last episode is stored as text, in the same column type that importSubscribes
            // writes.
            item.put("last_episode", anime.lastEpisode.toString())
            item.put("updated_at", if (anime.updatedAt == 0L) System.currentTimeMillis() else anime.updatedAt)
            // As with setFavourite, an anime that is already subscribed keeps its existing row,
            // because id is the primary key.
            writableDatabase.insert("subscribe", "id", item)
        } else {
            writableDatabase.delete("subscribe", "id=?", arrayOf(anime.id))
        }
    }

    /**
     * A keyword that is already saved only gets its timestamp refreshed, which moves it to the
     * front of keywords. A new keyword is inserted with the current time.
     */
    fun saveKeyword(keyword: String) {
        if (isKeywordSaved(keyword)) {
            val item = ContentValues()
            item.put("updated_at", System.currentTimeMillis())
            writableDatabase.update("keywords", item, "keyword=?", arrayOf(keyword))
        } else {
            val item = ContentValues()
            item.put("keyword", keyword)
            item.put("updated_at", System.currentTimeMillis())
            writableDatabase.insert("keywords", "keyword", item)
        }
    }

    /**
     * Returns inside the first loop pass, so any matching row gives true and no row gives false.
     */
    fun isKeywordSaved(keyword: String): Boolean {
        readableDatabase.rawQuery("SELECT * FROM keywords WHERE keyword=?", arrayOf(keyword)).use { cursor ->
                while (cursor.moveToNext()) {
                    return cursor.count > 0
                }
            }
        return false
    }

    fun isFavourite(animeId: String): Boolean = existsInTable(animeId, "favourite")

    fun isRecentPlay(animeId: String): Boolean = existsInTable(animeId, "recent_play")

    fun isSubscribed(animeId: String): Boolean = existsInTable(animeId, "subscribe")

    /**
     * The id is bound as a parameter, but the table name is pasted into the SQL text and must be a
     * known table.
     */
    fun existsInTable(id: String, table: String): Boolean {
        readableDatabase.rawQuery("SELECT id FROM $table WHERE id=?", arrayOf(id)).use { cursor ->
            return cursor.count > 0
        }
    }

    /**
     * Builds the same type + "_" + name key used by saveCollection and deleteCollection.
     */
    fun collectionExists(collection: AnimeCollection): Boolean {
        readableDatabase.rawQuery("SELECT * FROM collections WHERE id=?", arrayOf(collection.type+"_"+collection.name)).use { cursor ->
            while (cursor.moveToNext()) {
                return cursor.count > 0
            }
        }
        return false
    }

    /**
     * Checks the same key that saveEpisodePosition uses to choose between update and insert.
     */
    fun episodeExists(episodeId: String): Boolean {
        readableDatabase.rawQuery("SELECT id FROM recent_episode_play WHERE id=?", arrayOf(episodeId)).use { cursor ->
            return cursor.count > 0
        }
    }

    /**
     * Matches on the keyword column, which is the primary key of the keywords table.
     */
    fun keywordExistsIn(id: String, table: String): Boolean {
        readableDatabase.rawQuery("SELECT keyword FROM $table WHERE keyword=?", arrayOf(id)).use { cursor ->
            return cursor.count > 0
        }
    }

    /**
     * Runs once for a new database and creates all six tables at the current schema.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL("CREATE TABLE favourite (id TEXT PRIMARY KEY, anime_json TEXT, updated_at INTEGER);")
        database?.execSQL("CREATE TABLE recent_play (id TEXT PRIMARY KEY, anime_json TEXT, last_episode TEXT, updated_at INTEGER);")
        database?.execSQL("CREATE TABLE recent_episode_play (id TEXT PRIMARY KEY, anime_id TEXT, current_position INTEGER, duration INTEGER);")
        database?.execSQL("CREATE TABLE subscribe (id TEXT PRIMARY KEY, last_episode TEXT,anime_json TEXT,updated_at INTEGER);")
        database?.execSQL("CREATE TABLE keywords (keyword TEXT PRIMARY KEY, updated_at INTEGER);")
        database?.execSQL("CREATE TABLE collections (id TEXT PRIMARY KEY, data TEXT,updated_at INTEGER);")
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Each branch creates the table added in its version, so an older schema gets every one it
        // lacks. IF NOT EXISTS makes a repeat run harmless.
        if (oldVersion < 2) {
            database?.execSQL("CREATE TABLE IF NOT EXISTS keywords (keyword TEXT PRIMARY KEY, updated_at INTEGER);")
        }
        // These checks are separate ifs, not else-if, so an upgrade from version 1 runs both
        // branches, while an upgrade from version 2 runs only this one.
        if (oldVersion < 3) {
            database?.execSQL("CREATE TABLE IF NOT EXISTS collections (id TEXT PRIMARY KEY, data TEXT,updated_at INTEGER);")
        }
    }

    // The saved lists, under the names the list and search screens call them by.
    @JvmName("favouritesList")
    fun getFavourites(): List<Anime> = favourites

    @JvmName("keywordsList")
    fun getKeywords(): List<String> = keywords

    /**
     * Returns a mutable copy of the list, so changes to it never reach the database.
     */
    @JvmName("collectionsList")
    fun getCollections(): MutableList<AnimeCollection> = collections.toMutableList()

    companion object {
        private lateinit var animeDb: AnimeDatabase
        // On the first call, reading the unset lateinit field throws, and the catch builds the
        // instance. Every later call returns that same object. The application context is kept
        // rather than the caller's context, so an activity passed in is not held by the shared
        // instance.
        fun getInstance(context: Context): AnimeDatabase {
            try {
                // throws while the instance is not yet created
                animeDb.onPrepare()
            } catch (e: Exception) {
                animeDb = AnimeDatabase(context.applicationContext)
            }
            return animeDb
        }
    }

}
