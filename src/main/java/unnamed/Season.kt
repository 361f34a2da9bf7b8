/*
 * Parcels a season field by field, and CREATOR reads the fields back in the same order (number,
 * name, id), which must stay matched. Gson uses the one-letter JSON keys.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A season of a series: its number, its name and the source's id for it. */
class Season(
    @field:SerializedName("a") var number: Int,
    @field:SerializedName("b") var name: String = "",
    @field:SerializedName("c") var id: String = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(number)
        out.writeString(name)
        out.writeString(id)
    }

    companion object CREATOR : Parcelable.Creator<Season> {
        /**
         * The fields are non-null when written, so the !! reads hold for Seasons parcelled here.
         */
        override fun createFromParcel(parcel: Parcel) =
            Season(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
    }
}
