// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// activity_detail_anime.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.activity_detail_anime

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.dalmeno.gomovies.ads.NativeAdsWrapper
import xyz.dalmeno.gomovies.view.widget.ImageViewRatio
import xyz.gl.topflix.R

/**
 * Each read here calls findViewById afresh and searches the view tree again. The Kotlin Android
 * Extensions accessors on Activity and Fragment instead keep a view in a cache once it has been
 * found.
 */
val Activity.root: FrameLayout get() = findViewById(R.id.root)
/**
 * view!! throws NullPointerException when the Fragment has no view, before its view is created or
 * after it is destroyed. The plugin's Fragment accessor gives null in that case instead.
 */
val Fragment.root: FrameLayout get() = view!!.findViewById(R.id.root)
/**
 * An id absent from the searched tree throws here, because findViewById's result is checked
 * against the declared non-null type. The plugin's accessors give null and fail only when that
 * null is used.
 */
val View.root: FrameLayout get() = findViewById(R.id.root)

val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val Fragment.swipeRefresh: SwipeRefreshLayout get() = view!!.findViewById(R.id.swipeRefresh)
val View.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)

val Activity.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)
val Fragment.scrollView: NestedScrollView get() = view!!.findViewById(R.id.scrollView)
val View.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)

val Activity.poster: ImageViewRatio get() = findViewById(R.id.poster)
val Fragment.poster: ImageViewRatio get() = view!!.findViewById(R.id.poster)
val View.poster: ImageViewRatio get() = findViewById(R.id.poster)

val Activity.titleAnime: TextView get() = findViewById(R.id.titleAnime)
val Fragment.titleAnime: TextView get() = view!!.findViewById(R.id.titleAnime)
val View.titleAnime: TextView get() = findViewById(R.id.titleAnime)

val Activity.yearInfo: TextView get() = findViewById(R.id.yearInfo)
val Fragment.yearInfo: TextView get() = view!!.findViewById(R.id.yearInfo)
val View.yearInfo: TextView get() = findViewById(R.id.yearInfo)

val Activity.episodeInfo: TextView get() = findViewById(R.id.episodeInfo)
val Fragment.episodeInfo: TextView get() = view!!.findViewById(R.id.episodeInfo)
val View.episodeInfo: TextView get() = findViewById(R.id.episodeInfo)

val Activity.durationInfo: TextView get() = findViewById(R.id.durationInfo)
val Fragment.durationInfo: TextView get() = view!!.findViewById(R.id.durationInfo)
val View.durationInfo: TextView get() = findViewById(R.id.durationInfo)

val Activity.rateCount: TextView get() = findViewById(R.id.rateCount)
val Fragment.rateCount: TextView get() = view!!.findViewById(R.id.rateCount)
val View.rateCount: TextView get() = findViewById(R.id.rateCount)

val Activity.play: Button get() = findViewById(R.id.play)
val Fragment.play: Button get() = view!!.findViewById(R.id.play)
val View.play: Button get() = findViewById(R.id.play)

val Activity.download: Button get() = findViewById(R.id.download)
val Fragment.download: Button get() = view!!.findViewById(R.id.download)
val View.download: Button get() = findViewById(R.id.download)

val Activity.trailer: Button get() = findViewById(R.id.trailer)
val Fragment.trailer: Button get() = view!!.findViewById(R.id.trailer)
val View.trailer: Button get() = findViewById(R.id.trailer)

val Activity.addWatchlist: ImageButton get() = findViewById(R.id.addWatchlist)
val Fragment.addWatchlist: ImageButton get() = view!!.findViewById(R.id.addWatchlist)
val View.addWatchlist: ImageButton get() = findViewById(R.id.addWatchlist)

val Activity.notification: ImageButton get() = findViewById(R.id.notification)
val Fragment.notification: ImageButton get() = view!!.findViewById(R.id.notification)
val View.notification: ImageButton get() = findViewById(R.id.notification)

val Activity.categories: TextView get() = findViewById(R.id.categories)
val Fragment.categories: TextView get() = view!!.findViewById(R.id.categories)
val View.categories: TextView get() = findViewById(R.id.categories)

val Activity.detailExpand: TextView get() = findViewById(R.id.detailExpand)
val Fragment.detailExpand: TextView get() = view!!.findViewById(R.id.detailExpand)
val View.detailExpand: TextView get() = findViewById(R.id.detailExpand)

val Activity.banner: BannerWrapper get() = findViewById(R.id.banner)
val Fragment.banner: BannerWrapper get() = view!!.findViewById(R.id.banner)
val View.banner: BannerWrapper get() = findViewById(R.id.banner)

val Activity.nativeAds: NativeAdsWrapper get() = findViewById(R.id.nativeAds)
val Fragment.nativeAds: NativeAdsWrapper get() = view!!.findViewById(R.id.nativeAds)
val View.nativeAds: NativeAdsWrapper get() = findViewById(R.id.nativeAds)

val Activity.episodesContainer: LinearLayout get() = findViewById(R.id.episodesContainer)
val Fragment.episodesContainer: LinearLayout get() = view!!.findViewById(R.id.episodesContainer)
val View.episodesContainer: LinearLayout get() = findViewById(R.id.episodesContainer)

val Activity.seasonsView: RecyclerView get() = findViewById(R.id.seasonsView)
val Fragment.seasonsView: RecyclerView get() = view!!.findViewById(R.id.seasonsView)
val View.seasonsView: RecyclerView get() = findViewById(R.id.seasonsView)

val Activity.episodesView: RecyclerView get() = findViewById(R.id.episodesView)
val Fragment.episodesView: RecyclerView get() = view!!.findViewById(R.id.episodesView)
val View.episodesView: RecyclerView get() = findViewById(R.id.episodesView)

val Activity.bannerBottom: BannerWrapper get() = findViewById(R.id.bannerBottom)
val Fragment.bannerBottom: BannerWrapper get() = view!!.findViewById(R.id.bannerBottom)
val View.bannerBottom: BannerWrapper get() = findViewById(R.id.bannerBottom)

val Activity.castsContainer: LinearLayout get() = findViewById(R.id.castsContainer)
val Fragment.castsContainer: LinearLayout get() = view!!.findViewById(R.id.castsContainer)
val View.castsContainer: LinearLayout get() = findViewById(R.id.castsContainer)

val Activity.castsView: RecyclerView get() = findViewById(R.id.castsView)
val Fragment.castsView: RecyclerView get() = view!!.findViewById(R.id.castsView)
val View.castsView: RecyclerView get() = findViewById(R.id.castsView)

val Activity.videosContainer: LinearLayout get() = findViewById(R.id.videosContainer)
val Fragment.videosContainer: LinearLayout get() = view!!.findViewById(R.id.videosContainer)
val View.videosContainer: LinearLayout get() = findViewById(R.id.videosContainer)

val Activity.videosView: RecyclerView get() = findViewById(R.id.videosView)
val Fragment.videosView: RecyclerView get() = view!!.findViewById(R.id.videosView)
val View.videosView: RecyclerView get() = findViewById(R.id.videosView)

val Activity.collectionContainer: LinearLayout get() = findViewById(R.id.collectionContainer)
val Fragment.collectionContainer: LinearLayout get() = view!!.findViewById(R.id.collectionContainer)
val View.collectionContainer: LinearLayout get() = findViewById(R.id.collectionContainer)

val Activity.collectionPoster: ImageView get() = findViewById(R.id.collectionPoster)
val Fragment.collectionPoster: ImageView get() = view!!.findViewById(R.id.collectionPoster)
val View.collectionPoster: ImageView get() = findViewById(R.id.collectionPoster)

val Activity.collectionTitle: TextView get() = findViewById(R.id.collectionTitle)
val Fragment.collectionTitle: TextView get() = view!!.findViewById(R.id.collectionTitle)
val View.collectionTitle: TextView get() = findViewById(R.id.collectionTitle)

val Activity.viewCollection: Button get() = findViewById(R.id.viewCollection)
val Fragment.viewCollection: Button get() = view!!.findViewById(R.id.viewCollection)
val View.viewCollection: Button get() = findViewById(R.id.viewCollection)

val Activity.saveCollection: ImageButton get() = findViewById(R.id.saveCollection)
val Fragment.saveCollection: ImageButton get() = view!!.findViewById(R.id.saveCollection)
val View.saveCollection: ImageButton get() = findViewById(R.id.saveCollection)

val Activity.suggestionContainer: LinearLayout get() = findViewById(R.id.suggestionContainer)
val Fragment.suggestionContainer: LinearLayout get() = view!!.findViewById(R.id.suggestionContainer)
val View.suggestionContainer: LinearLayout get() = findViewById(R.id.suggestionContainer)

val Activity.suggestion: RecyclerView get() = findViewById(R.id.suggestion)
val Fragment.suggestion: RecyclerView get() = view!!.findViewById(R.id.suggestion)
val View.suggestion: RecyclerView get() = findViewById(R.id.suggestion)

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)
