package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * A link to a list on a source, such as a category or genre: [url] is its link or id there,
 * [title] its name, [headers] the request headers the source wants.
 */
class AnimeLink(
    @field:SerializedName("a") val url: String,
    @field:SerializedName("b") val title: String,
    @field:SerializedName("c") val headers: Map<String, String> = HashMap(),
    @field:SerializedName("d") val animeSource: AnimeSource = AnimeSource.THEMOVIEDB
) : Parcelable {

    val link: String get() = url

    /** The name, under the name the detail screen reads it by. */
    val name: String get() = title

    /** How the link is drawn in the detail screen's category list. */
    val style: LinkStyle get() = LinkStyle.DEFAULT

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(title)
        // Headers go as a count followed by key, value pairs; createFromParcel reads them back in
        // exactly this order.
        out.writeInt(headers.size)
        headers.forEach {
            out.writeString(it.key)
            out.writeString(it.value)
        }
        // Stored by enum name; valueOf on reading throws IllegalArgumentException if that constant
        // no longer exists.
        out.writeString(animeSource.name)
    }

    override fun toString() = "AnimeLink(url=$url, title=$title, animeSource=$animeSource)"

    companion object CREATOR : Parcelable.Creator<AnimeLink> {
        override fun createFromParcel(parcel: Parcel): AnimeLink {
            val url = parcel.readString()!!
            val title = parcel.readString()!!
            // The pair is built left to right, so each pass reads the key before its value.
            val headers = (0 until parcel.readInt()).associate { parcel.readString()!! to parcel.readString()!! }
            return AnimeLink(url, title, headers, AnimeSource.valueOf(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<AnimeLink?> = arrayOfNulls(size)
    }
}
