package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * One episode of a title on its source: [id] is the episode's link or id there, [title] its label,
 * [season] and [episode] its numbers (0 when the source has none), [key] the id the app keeps its
 * progress under (the episode's id when none is set), [links] the links already found for it.
 */
class Episode(
    @field:SerializedName("a") var id: String,
    @field:SerializedName("b") var title: String,
    @field:SerializedName("c") var season: Int = 0,
    @field:SerializedName("d") var episode: Int = 0,
    @field:SerializedName("e") var airedYear: String = "",
    @field:SerializedName("f") var key: String = "",
    @field:SerializedName("g") var links: List<LinkPlay> = ArrayList()
) : Parcelable {

    /**
     * link, url and format all read id. Setting link or url replaces id for all of them.
     */
    var link: String
        get() = id
        set(value) {
            id = value
        }

    var url: String
        get() = id
        set(value) {
            id = value
        }

    var name: String
        get() = title
        set(value) {
            title = value
        }

    /**
     * number reads and writes episode, and name reads and writes title.
     */
    var number: Int
        get() = episode
        set(value) {
            episode = value
        }

    var year: String
        get() = airedYear
        set(value) {
            airedYear = value
        }

    /** The season number, under the name the YESMOVIES loader reads it by. */
    val seasonNumber: Int get() = season

    /** The id the app stores this episode's progress under. */
    val progressKey: String get() = key.ifEmpty { id }

    /** LOSMOVIES: the script that decodes the episode's link, to be filled into [format]. */
    var source: String? = null

    /** LOSMOVIES: the link format (with "%s") the decoded code fills; the episode's id there. */
    val format: String get() = id

    /** PUTLOCKER: the serial of the series the episode belongs to. */
    var animeId: String = ""

    /** The page sent as Referer when the episode's links are asked for (SERIES9). */
    var referer: String = ""

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Written in constructor order. createFromParcel reads in the same order, so any change
        // here must be made there too.
        out.writeString(id)
        out.writeString(title)
        out.writeInt(season)
        out.writeInt(episode)
        out.writeString(airedYear)
        out.writeString(key)
        out.writeTypedList(links)
        // The loaders' extras, read back in this order by createFromParcel.
        out.writeString(source)
        out.writeString(animeId)
        out.writeString(referer)
    }

    /**
     * airedYear, links and the loaders' extras are left out, so copies that differ only in found
     * links are equal.
     */
    override fun equals(other: Any?) = other is Episode && id == other.id && title == other.title &&
            season == other.season && episode == other.episode && key == other.key

    /**
     * Only fields that equals compares are hashed, so equal episodes hash alike. Season 1, episode
     * 2 adds 1002.
     */
    override fun hashCode() = (id.hashCode() * 31 + title.hashCode()) * 31 + season * 1000 + episode

    override fun toString() = "Episode(id=$id, title=$title, season=$season, episode=$episode, key=$key)"

    companion object CREATOR : Parcelable.Creator<Episode> {
        /**
         * The constructor's strings are never null, so these !! hold for parcels this class wrote.
         */
        override fun createFromParcel(parcel: Parcel): Episode = Episode(
            parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt(),
            parcel.readString()!!, parcel.readString()!!, parcel.createTypedArrayList(LinkPlay.CREATOR)!!
        ).apply {
            source = parcel.readString()
            // A missing extra reads as "" so the fields stay non-null.
            animeId = parcel.readString() ?: ""
            referer = parcel.readString() ?: ""
        }

        override fun newArray(size: Int): Array<Episode?> = arrayOfNulls(size)
    }
}
