// Stands in for the kotlin-android-extensions synthetic view accessors of layout `player`
// (kotlinx.android.synthetic.main.player; the compiler plugin is gone): one property per view id,
// typed as in res/layout/player.xml, on Activity, Fragment and View.
package kotlinx.android.synthetic.main.player

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.dalmeno.gomovies.view.widget.ExoVideoView
import xyz.gl.topflix.R

/**
 * Every read repeats the findViewById search, whereas the Kotlin Android Extensions accessors on
 * Activity and Fragment keep a found view in a cache for later reads.
 */
val Activity.drawer: DrawerLayout get() = findViewById(R.id.drawer)
/**
 * view!! throws NullPointerException while the Fragment has no view, where the plugin's accessor
 * gives null.
 */
val Fragment.drawer: DrawerLayout get() = view!!.findViewById(R.id.drawer)
/**
 * An id that is not found throws at once here, as the result is checked against the non-null type.
 * The plugin's accessor gives null, which fails only when it is used.
 */
val View.drawer: DrawerLayout get() = findViewById(R.id.drawer)

val Activity.videoView: ExoVideoView get() = findViewById(R.id.videoView)
val Fragment.videoView: ExoVideoView get() = view!!.findViewById(R.id.videoView)
val View.videoView: ExoVideoView get() = findViewById(R.id.videoView)

val Activity.subtitleView: TextView get() = findViewById(R.id.subtitleView)
val Fragment.subtitleView: TextView get() = view!!.findViewById(R.id.subtitleView)
val View.subtitleView: TextView get() = findViewById(R.id.subtitleView)

val Activity.infoSwipe: TextView get() = findViewById(R.id.infoSwipe)
val Fragment.infoSwipe: TextView get() = view!!.findViewById(R.id.infoSwipe)
val View.infoSwipe: TextView get() = findViewById(R.id.infoSwipe)

val Activity.time_seek: TextView get() = findViewById(R.id.time_seek)
val Fragment.time_seek: TextView get() = view!!.findViewById(R.id.time_seek)
val View.time_seek: TextView get() = findViewById(R.id.time_seek)

val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
val Fragment.progress: ProgressBar get() = view!!.findViewById(R.id.progress)
val View.progress: ProgressBar get() = findViewById(R.id.progress)

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.backLabel: TextView get() = findViewById(R.id.backLabel)
val Fragment.backLabel: TextView get() = view!!.findViewById(R.id.backLabel)
val View.backLabel: TextView get() = findViewById(R.id.backLabel)

val Activity.banner: BannerWrapper get() = findViewById(R.id.banner)
val Fragment.banner: BannerWrapper get() = view!!.findViewById(R.id.banner)
val View.banner: BannerWrapper get() = findViewById(R.id.banner)

val Activity.bottom: LinearLayout get() = findViewById(R.id.bottom)
val Fragment.bottom: LinearLayout get() = view!!.findViewById(R.id.bottom)
val View.bottom: LinearLayout get() = findViewById(R.id.bottom)

val Activity.current: TextView get() = findViewById(R.id.current)
val Fragment.current: TextView get() = view!!.findViewById(R.id.current)
val View.current: TextView get() = findViewById(R.id.current)

val Activity.seekbar: SeekBar get() = findViewById(R.id.seekbar)
val Fragment.seekbar: SeekBar get() = view!!.findViewById(R.id.seekbar)
val View.seekbar: SeekBar get() = findViewById(R.id.seekbar)

val Activity.total: TextView get() = findViewById(R.id.total)
val Fragment.total: TextView get() = view!!.findViewById(R.id.total)
val View.total: TextView get() = findViewById(R.id.total)

val Activity.rewind10: Button get() = findViewById(R.id.rewind10)
val Fragment.rewind10: Button get() = view!!.findViewById(R.id.rewind10)
val View.rewind10: Button get() = findViewById(R.id.rewind10)

val Activity.play: ImageButton get() = findViewById(R.id.play)
val Fragment.play: ImageButton get() = view!!.findViewById(R.id.play)
val View.play: ImageButton get() = findViewById(R.id.play)

val Activity.foward10: Button get() = findViewById(R.id.foward10)
val Fragment.foward10: Button get() = view!!.findViewById(R.id.foward10)
val View.foward10: Button get() = findViewById(R.id.foward10)

val Activity.playbackSpeed: Button get() = findViewById(R.id.playbackSpeed)
val Fragment.playbackSpeed: Button get() = view!!.findViewById(R.id.playbackSpeed)
val View.playbackSpeed: Button get() = findViewById(R.id.playbackSpeed)

val Activity.quality: Button get() = findViewById(R.id.quality)
val Fragment.quality: Button get() = view!!.findViewById(R.id.quality)
val View.quality: Button get() = findViewById(R.id.quality)

val Activity.subtitle: Button get() = findViewById(R.id.subtitle)
val Fragment.subtitle: Button get() = view!!.findViewById(R.id.subtitle)
val View.subtitle: Button get() = findViewById(R.id.subtitle)

val Activity.screenOrientation: ImageButton get() = findViewById(R.id.screenOrientation)
val Fragment.screenOrientation: ImageButton get() = view!!.findViewById(R.id.screenOrientation)
val View.screenOrientation: ImageButton get() = findViewById(R.id.screenOrientation)

val Activity.fullscreen: ImageButton get() = findViewById(R.id.fullscreen)
val Fragment.fullscreen: ImageButton get() = view!!.findViewById(R.id.fullscreen)
val View.fullscreen: ImageButton get() = findViewById(R.id.fullscreen)

val Activity.navigation: FrameLayout get() = findViewById(R.id.navigation)
val Fragment.navigation: FrameLayout get() = view!!.findViewById(R.id.navigation)
val View.navigation: FrameLayout get() = findViewById(R.id.navigation)
