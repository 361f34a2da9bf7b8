package unnamed

import android.os.Parcel
import android.os.Parcelable

/** A cast member of a title, as the film database lists it. */
class AnimeCast(
    val id: String,
    val castId: String,
    val creditId: String,
    val name: String,
    val photoUrl: String,
    val character: String
) : Parcelable {

    /** The photo, under the name the cast profile screen reads it by. */
    val image: String get() = photoUrl

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Written in constructor order; createFromParcel reads the six strings back in this same
        // order, so a change must touch both.
        listOf(id, castId, creditId, name, photoUrl, character).forEach { out.writeString(it) }
    }

    companion object CREATOR : Parcelable.Creator<AnimeCast> {
        /**
         * The fields are non-null, so the !! reads hold for parcels written above.
         */
        override fun createFromParcel(parcel: Parcel) = AnimeCast(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
        )

        override fun newArray(size: Int): Array<AnimeCast?> = arrayOfNulls(size)
    }
}

typealias Cast = AnimeCast
