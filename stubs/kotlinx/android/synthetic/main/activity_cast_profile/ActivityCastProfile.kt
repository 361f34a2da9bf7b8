// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// activity_cast_profile.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.activity_cast_profile

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import xyz.dalmeno.gomovies.ads.NativeAdsWrapper
import xyz.gl.topflix.R

/**
 * Unlike Kotlin Android Extensions, these look the view up on each read, with no cache, and a
 * missing id throws rather than giving null, as the result must fit the non-null type.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * A Fragment without a view throws at view!! here, where the plugin gives null.
 */
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.backgroundHeader: ImageView get() = findViewById(R.id.backgroundHeader)
val Fragment.backgroundHeader: ImageView get() = view!!.findViewById(R.id.backgroundHeader)
val View.backgroundHeader: ImageView get() = findViewById(R.id.backgroundHeader)

val Activity.cover: FrameLayout get() = findViewById(R.id.cover)
val Fragment.cover: FrameLayout get() = view!!.findViewById(R.id.cover)
val View.cover: FrameLayout get() = findViewById(R.id.cover)

val Activity.poster: ImageView get() = findViewById(R.id.poster)
val Fragment.poster: ImageView get() = view!!.findViewById(R.id.poster)
val View.poster: ImageView get() = findViewById(R.id.poster)

val Activity.knownFor: TextView get() = findViewById(R.id.knownFor)
val Fragment.knownFor: TextView get() = view!!.findViewById(R.id.knownFor)
val View.knownFor: TextView get() = findViewById(R.id.knownFor)

val Activity.genderView: TextView get() = findViewById(R.id.genderView)
val Fragment.genderView: TextView get() = view!!.findViewById(R.id.genderView)
val View.genderView: TextView get() = findViewById(R.id.genderView)

val Activity.birthdayView: TextView get() = findViewById(R.id.birthdayView)
val Fragment.birthdayView: TextView get() = view!!.findViewById(R.id.birthdayView)
val View.birthdayView: TextView get() = findViewById(R.id.birthdayView)

val Activity.placeOfBirthView: TextView get() = findViewById(R.id.placeOfBirthView)
val Fragment.placeOfBirthView: TextView get() = view!!.findViewById(R.id.placeOfBirthView)
val View.placeOfBirthView: TextView get() = findViewById(R.id.placeOfBirthView)

val Activity.biographyView: TextView get() = findViewById(R.id.biographyView)
val Fragment.biographyView: TextView get() = view!!.findViewById(R.id.biographyView)
val View.biographyView: TextView get() = findViewById(R.id.biographyView)

val Activity.nativeAds: NativeAdsWrapper get() = findViewById(R.id.nativeAds)
val Fragment.nativeAds: NativeAdsWrapper get() = view!!.findViewById(R.id.nativeAds)
val View.nativeAds: NativeAdsWrapper get() = findViewById(R.id.nativeAds)

val Activity.moviesView: RecyclerView get() = findViewById(R.id.moviesView)
val Fragment.moviesView: RecyclerView get() = view!!.findViewById(R.id.moviesView)
val View.moviesView: RecyclerView get() = findViewById(R.id.moviesView)
