/*
 * Holds one collection entry that Gson fills from the JSON keys id, name, poster and api, and that
 * Android can pass between components as a Parcelable. Equality and hashing compare all four
 * fields. The parcel format is those four strings in a fixed order that writeToParcel and
 * CollectionCreator must both follow.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MovieCollection(
    @SerializedName("id")
    val id: String, 
    
    @SerializedName("name")
    val name: String,

    @SerializedName("poster")
    val poster: String,

    @SerializedName("api")
    val api: String
    ) : Parcelable {
    
    /** "collection" or "list": which film-database API serves it. */
    val type: String get() = api

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MovieCollection) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (poster != other.poster) return false
        if (api != other.api) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + poster.hashCode()
        result = 31 * result + api.hashCode()

        return result
    }

    override fun toString(): String {
        return "Collection(id=" + id + ", name=" + name + 
                ", poster=" + poster + ", api=" + api + ")"
    }

    /**
     * The write order must match the read order in createFromParcel, or fields would silently
     * swap.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(poster)
        out.writeString(api)
    }

    class CollectionCreator : Parcelable.Creator<MovieCollection> {
        /**
         * Reads back in id, name, poster, api order, and the !! throws if a null string was read.
         */
        override fun createFromParcel(parcel: Parcel): MovieCollection {
            return MovieCollection(
                 parcel.readString()!!, parcel.readString()!!,
                 parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MovieCollection?> {
           return arrayOfNulls<MovieCollection>(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MovieCollection> = CollectionCreator()
    }
}
