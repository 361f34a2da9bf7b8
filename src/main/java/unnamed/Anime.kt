/*
 * Holds one title, either a movie or a series, as Gson reads it from JSON with short keys and as
 * it is passed between Android components in a Parcel. writeToParcel and createFromParcel must
 * keep exactly the same field order, because the Parcel carries no field names. The alias
 * properties read and write the same constructor fields, so a change made under either name
 * reaches equality, copy and parcelling. Properties declared in the class body, such as updatedAt,
 * tags, lastEpisode, isBound, refer and pageUrl, are never written to the Parcel.
 */
package unnamed

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.google.gson.annotations.SerializedName
import java.util.Random
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * As a data class, equals, hashCode and copy cover only these constructor parameters, so two
 * instances that differ only in updatedAt, tags, refer or url still compare equal.
 */
data class Anime(
    @field:SerializedName("a") val id: String,
    @field:SerializedName("b") var title: String,
    @field:SerializedName("c") var thumb: String,
    @field:SerializedName("d") var isSingleAnime: Boolean,
    @field:SerializedName("e") val score: String,
    @field:SerializedName("f") var totalEpisode: String = "",
    @field:SerializedName("g") var currentEpisode: Int = 0,
    @field:SerializedName("h") var duration: String = "",
    @field:SerializedName("i") val cover: String = "",
    @field:SerializedName("j") var rate: String = "",
    @field:SerializedName("k") var rateCount: String = "",
    @field:SerializedName("l") var year: String = "",
    @field:SerializedName("m") val views: String = "",
    @field:SerializedName("n") var release: Boolean = true,
    @field:SerializedName("o") var description: String = "",
    @field:SerializedName("p") var urlLoadEpisode: String = "",
    @field:SerializedName("q") var slug: String = "",
    @field:SerializedName("r") var categories: List<AnimeLink> = ArrayList(),
    @field:SerializedName("s") val seasons: List<Season> = ArrayList(),
    @field:SerializedName("t") val commentFacebook: String = "",
    @field:SerializedName("u") var episodes: List<Episode> = ArrayList(),
    @field:SerializedName("v") var suggestions: List<Anime> = ArrayList(),
    @field:SerializedName("w") val animeSource: AnimeSource = AnimeSource.ANIMEHAY,
    @field:SerializedName("x") var lastChanged: Long = 0,
    @field:SerializedName("y") var seasonsReleated: List<Anime>? = null,
    @field:SerializedName("z") val trailer: String? = null,
    @field:SerializedName("imdb_id") var imdbId: String? = null,
    @field:SerializedName("country") var country: String? = null,
    @field:SerializedName("collection")
    var collection: MovieCollection? = null
) : Parcelable {

    // Overrides any passed currentEpisode for movies: a movie built with currentEpisode = 5 ends
    // with 1. This also runs in createFromParcel, so a movie always comes back with episode 1.
    init {
        if (isSingleAnime) {
            currentEpisode = 1
        }
    }

    // Gives "movie" when isSingleAnime is true and "tv" otherwise, and type returns the same
    // value.
    val mediaType: String get() = if (isSingleAnime) "movie" else "tv"

    /** When the anime was stored in a list of the database; 0 when it never was. */
    var updatedAt: Long = 0

    var tags: List<String> = ArrayList()

    /** The newest episode the source had when the anime was subscribed to. */
    var lastEpisode: String = ""

    /** Whether this related title is the one shown (AnimeHay marks it with a class). */
    var isBound: Boolean = false

    val thumbnail: String get() = thumb

    /** The page the title was found from, sent as Referer when its source is asked again. */
    var refer: String = ""

    // The fields under the names the loaders and the film database use for them.
    val tmdbId: String get() = id

    /** The title's page when its source moved it from [id] (LOOKMOVIE sets it); [id] until then. */
    private var pageUrl: String? = null

    // Reads as id until something is assigned. After that it reads as the stored value and never
    // falls back to id again, because the setter only writes pageUrl.
    var url: String
        get() = pageUrl ?: id
        set(value) {
            pageUrl = value
        }

    val link: String get() = id

    val type: String get() = mediaType

    val source: AnimeSource get() = animeSource

    // This alias and the ones that follow it store nothing of their own, so setting name changes
    // title and everything derived from it.
    var name: String
        get() = title
        set(value) {
            title = value
        }

    var poster: String
        get() = thumb
        set(value) {
            thumb = value
        }

    var isMovie: Boolean
        get() = isSingleAnime
        set(value) {
            isSingleAnime = value
        }

    var singleAnime: Boolean
        get() = isSingleAnime
        // The setter is renamed on the JVM because both singleAnime and isSingleAnime would
        // otherwise produce a setSingleAnime method.
        @JvmName("setSingleAnimeAlias")
        set(value) {
            isSingleAnime = value
        }

    var rating: String
        get() = rate
        set(value) {
            rate = value
        }

    var voteCount: String
        get() = rateCount
        set(value) {
            rateCount = value
        }

    var runtime: String
        get() = duration
        set(value) {
            duration = value
        }

    var overview: String
        get() = description
        set(value) {
            description = value
        }

    var genres: List<AnimeLink>
        get() = categories
        set(value) {
            categories = value
        }

    var yearRelease: String
        get() = year
        set(value) {
            year = value
        }

    fun hasNoEpisodes(): Boolean {
        return episodes.isEmpty()
    }

    // Picks an index in 0 until size with equal chance, using a fresh Random on each call. Returns
    // null only when the category list is empty.
    fun randomCategory(): AnimeLink? {
        return if (categories.isNotEmpty()) categories[Random().nextInt(categories.size)]
        else null
    }

    // The loader depends only on animeSource, so two titles with the same source get loaders of
    // the same kind.
    fun createLoader(context: Context): Loader {
        return Loader.forSource(context, animeSource)
    }

    // Takes out tags and numbers, drops every remaining parenthesis and collapses runs of spaces,
    // but does not trim. For example, "One Piece (TV) (1999)" becomes "One Piece " with a trailing
    // space. Every "BD" is removed, even inside a word.
    fun cleanTitle(): String {
        return title.replace("(TV)", "")
            .replace("\\([0-9]+\\)".toRegex(), "")
            .replace("(\\[[A-Za-z]+)\\]".toRegex(), "")
            .replace("\\(Ss\\d+\\)".toRegex(), "")
            .replace("BD", "")
            .replace(")", "")
            .replace("(", "")
            .replace("☆", " ")
            .replace(" +".toRegex(), " ")
    }

    // Like cleanTitle, but also turns ☆ ! ~ : , - – and parentheses into spaces, then trims. For
    // example, "Re:Zero (Ss2)" first loses "(Ss2)", the colon becomes a space, and the result is
    // "Re Zero". The Ss match is case-sensitive.
    fun searchTitle(): String {
        return title.replace("(TV)", "")
            .replace("\\([0-9]+\\)".toRegex(), "")
            .replace("(\\[[A-Za-z]+)\\]".toRegex(), "")
            .replace("\\(Ss\\d+\\)".toRegex(), "")
            .replace("BD", "")
            .replace("☆|!|~|:|,|-|–|\\(|\\)".toRegex(), " ")
            .replace(" +".toRegex(), " ")
            .trim()
    }

    override fun describeContents(): Int {
        return 0
    }

    // Booleans are written as 1 or 0, and each list is written as its size followed by its items.
    // Any change here must be matched step for step in createFromParcel.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        out.writeString(thumb)
        out.writeInt(if (isSingleAnime) 1 else 0)
        out.writeString(score)
        out.writeString(totalEpisode)
        out.writeInt(currentEpisode)
        out.writeString(duration)
        out.writeString(cover)
        out.writeString(rate)
        out.writeString(rateCount)
        out.writeString(year)
        out.writeString(views)
        out.writeInt(if (release) 1 else 0)
        out.writeString(description)
        out.writeString(urlLoadEpisode)
        out.writeString(slug)
        // The count comes first so that the reader knows how many AnimeLink records to read before
        // the next field starts.
        out.writeInt(categories.size)
        for (category in categories) {
            category.writeToParcel(out, flags)
        }
        out.writeInt(seasons.size)
        for (season in seasons) {
            season.writeToParcel(out, flags)
        }
        out.writeString(commentFacebook)
        out.writeInt(episodes.size)
        for (episode in episodes) {
            episode.writeToParcel(out, flags)
        }
        out.writeInt(suggestions.size)
        // Each suggestion is written as a full Anime with its own suggestions and related seasons,
        // so nested titles make the Parcel grow recursively.
        for (suggestion in suggestions) {
            suggestion.writeToParcel(out, flags)
        }
        // The enum is stored by name, so renaming an AnimeSource constant makes valueOf fail when
        // an older Parcel is read.
        out.writeString(animeSource.name)
        out.writeLong(lastChanged)
        // The presence flag keeps null apart from an empty list: null is written as 0, and an
        // empty list as 1 followed by 0.
        if (seasonsReleated == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(seasonsReleated!!.size)
            for (seasonAnime in seasonsReleated!!) {
                seasonAnime.writeToParcel(out, flags)
            }
        }
        out.writeString(this.trailer)
        out.writeString(this.imdbId)
        out.writeString(this.country)
        // The collection uses the same 1/0 presence flag as seasonsReleated, written before its
        // own fields.
        if (collection == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            collection!!.writeToParcel(out, flags)
        }
    }

    companion object CREATOR: Creator<Anime> {

        /**
         * Reads the fields in the same order that writeToParcel wrote them. Only trailer, imdbId,
         * country, seasonsReleated and collection may come back null. The other strings are
         * asserted non-null and throw if they are missing.
         */
        override fun createFromParcel(`in`: Parcel): Anime {
            val id = `in`.readString()
            val title = `in`.readString()
            val thumb = `in`.readString()
            val singleAnime = `in`.readInt() != 0
            val score = `in`.readString()
            val totalEpisode = `in`.readString()
            val currentEpisode = `in`.readInt()
            val duration = `in`.readString()
            val cover = `in`.readString()
            val rate = `in`.readString()
            val rateCount = `in`.readString()
            val year = `in`.readString()
            val views = `in`.readString()
            val release = `in`.readInt() != 0
            val description = `in`.readString()
            val urlLoadEpisode = `in`.readString()
            val slug = `in`.readString()
            val categories: MutableList<AnimeLink> = ArrayList()
            // downTo(1) runs the loop count times, so a count of 3 gives i = 3, 2, 1 and a count
            // of 0 reads nothing.
            for (i in `in`.readInt().downTo(1)) {
                categories.add(AnimeLink.CREATOR.createFromParcel(`in`))
            }
            val seasons: MutableList<Season> = ArrayList()
            for (i in `in`.readInt().downTo(1)) {
                seasons.add(Season.CREATOR.createFromParcel(`in`))
            }
            val commentFacebook = `in`.readString()
            val episodes: MutableList<Episode> = ArrayList()
            for (i in `in`.readInt().downTo(1)) {
                episodes.add(Episode.CREATOR.createFromParcel(`in`))
            }
            val suggestions: MutableList<Anime> = ArrayList()
            for (i in `in`.readInt().downTo(1)) {
                // Reads each suggestion recursively, through the same creator that builds this
                // Anime.
                suggestions.add(Anime.CREATOR.createFromParcel(`in`))
            }
            val animeSource = AnimeSource.valueOf(`in`.readString()!!)
            val lastChanged = `in`.readLong()
            var seasonsReleated: ArrayList<Anime>? = null
            // A flag of 0 leaves seasonsReleated null, so a list sent as null comes back null and
            // not empty.
            val nonNullSeasonsReleated = `in`.readInt() != 0
            if (nonNullSeasonsReleated) {
                seasonsReleated = ArrayList()
                for (i in `in`.readInt().downTo(1)) {
                    seasonsReleated.add(Anime.CREATOR.createFromParcel(`in`))
                }
            }
            val trailer = `in`.readString()
            val imdbId = `in`.readString()
            val country = `in`.readString()
            var collection: MovieCollection? = null
            val nonNullCollection = `in`.readInt() != 0
            if (nonNullCollection) collection = MovieCollection.CREATOR.createFromParcel(`in`)
            // Properties outside the constructor, such as updatedAt, tags, refer and url, start
            // again at their defaults here.
            return Anime(
                id!!, title!!, thumb!!, singleAnime,
                score!!, totalEpisode!!, currentEpisode, duration!!, cover!!,
                rate!!, rateCount!!, year!!, views!!, release, description!!,
                urlLoadEpisode!!, slug!!, categories, seasons, commentFacebook!!,
                episodes, suggestions, animeSource, lastChanged, seasonsReleated,
                trailer, imdbId, country, collection
            )
        }

        /**
         * Android uses this to build typed arrays, and every slot starts null.
         */
        override fun newArray(size: Int): Array<Anime?> {
            return arrayOfNulls(size)
        }
    }
}
