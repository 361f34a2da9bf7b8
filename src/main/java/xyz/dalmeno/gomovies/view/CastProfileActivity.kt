/*
 * Shows one person's profile screen. open starts it with a Cast parcel and a shared-element
 * transition from the tapped poster view. onCreate loads that poster image and starts two separate
 * TMDB requests on the IO scheduler, with results handled on the main thread. The profile result
 * fills the text views and stores the IMDb id, then asks the menu to be rebuilt so the IMDb item
 * can appear. The credits result fills a horizontal list. Both subscriptions share one
 * CompositeDisposable that onDestroy disposes, so later results no longer reach the views.
 */
package xyz.dalmeno.gomovies.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_cast_profile.*
import unnamed.Anime
import unnamed.AnimeAdapter
import unnamed.BitmapUtils
import unnamed.Cast
import unnamed.CastProfile
import unnamed.ImageLoader
import unnamed.TmdbApi
import unnamed.checked
import unnamed.isMatch
import unnamed.isVip
import unnamed.locale
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.ads.OfferRemoveAds
import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.utils.AppConfig

class CastProfileActivity : BaseActivity() {

    /**
     * Read from AppConfig on first use, and reused for both requests.
     */
    private val apiKey by lazy { AppConfig.tmdbApiKey }
    /**
     * Read lazily on first use, under the key "anime" that open writes. If the extra is missing,
     * the force unwrap on extras throws.
     */
    private val cast by lazy { intent.extras!!.getParcelable<Cast>("anime") }
    /**
     * Holds the profile and credits subscriptions until onDestroy disposes them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Starts empty, so the IMDb menu item stays hidden until a profile with a non-empty imdb_id
     * arrives.
     */
    private var imdbId = ""

    /**
     * setContentView must come first, because the setup and show methods reach views through
     * synthetic accessors that need the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_profile)
        setupPoster()
        setupToolbar()
        setupNativeAds()
        loadCastProfile()
        loadMovieCredits()
    }

    private fun setupPoster() {
        // Must equal the name passed to makeSceneTransitionAnimation in open, or the
        // shared-element transition has no target.
        ViewCompat.setTransitionName(cover, "poster")
        // Throws if cast or its image is null. BackgroundTarget also fills the header background
        // from the same bitmap.
        ImageLoader.loadBitmap(poster, cast?.image!!, BackgroundTarget(this, poster))
    }

    private fun setupToolbar() {
        toolbar.title = cast?.name
        setSupportActionBar(toolbar)
    }

    private fun loadCastProfile() {
        // On error the trace is only printed, so the views keep their layout defaults and the IMDb
        // item stays hidden.
        val disposable = TmdbApi.Service.getInstance().getPerson(cast?.id!!, apiKey, locale)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    // A JSON null reads as "" here, where getString would give the text "null".
                    val data = CastProfile(result.getString("biography"),
                                (result.opt("birthday") as? String).orEmpty(),
                                result.getInt("gender"),
                                (result.opt("imdb_id") as? String).orEmpty(),
                                result.getString("known_for_department"),
                                (result.opt("place_of_birth") as? String).orEmpty())

                    showProfile(data)
                }) { error ->
                    error.printStackTrace()
                }
        // Without this, dispose in onDestroy could not cancel this request.
        disposables.add(disposable)
    }

    private fun loadMovieCredits() {
        // Runs separately from loadCastProfile, so credits and profile may arrive in either order.
        val disposable = TmdbApi.Service.getInstance().getPersonMovieCredits(cast?.id!!, apiKey, locale)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    showCredits(TmdbLoader.parseResults(result.getJSONArray("cast")))
                }) { error ->
                    error.printStackTrace()
                }
        disposables.add(disposable)
    }

    private fun setupNativeAds() {
        // All four conditions must hold. Otherwise the nativeAds view is left as the layout
        // defines it.
        if (AppConfig.isShowNativeInDetail && isMatch && checked && !isVip) {
            nativeAds.setTextRemoveAds(getString(R.string.remove_ads))
            nativeAds.setConfigBannerWhenNativeFail(AppConfig.bannerConfigDetail)
            nativeAds.setOfferRemoveAds(OfferRemoveAds.LARGE_BANNER)
            nativeAds.loadCurrentWrapper()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.cast_profile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val imdbMenuItem = menu?.findItem(R.id.imdbPage)
        // Runs again after showProfile calls invalidateOptionsMenu, which is how the item becomes
        // visible once imdbId is set.
        imdbMenuItem?.isVisible = imdbId.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.imdbPage -> openImdbPage()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showProfile(data: CastProfile) {
        knownFor.text = data.knownForDepartment
        // Code 2 shows male and 1 female; 0 (not given) and unknown codes show nothing.
        genderView.text = when(data.gender) {
            2 -> getString(R.string.male)
            1 -> getString(R.string.female)
            else -> ""
        }
        birthdayView.text = data.birthday
        placeOfBirthView.text = data.placeOfBirth
        biographyView.text = data.biography
        imdbId = data.imdbId
        // Forces onPrepareOptionsMenu to run again with the new imdbId.
        invalidateOptionsMenu()
    }

    private fun showCredits(list: List<Anime>) {
        // A new adapter is built on each call rather than updating the old list.
        moviesView.adapter = AnimeAdapter().apply { submitList(list) }
        moviesView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Clears the decoration added by an earlier call, so spacing does not stack if credits are
        // shown again.
        if (moviesView.itemDecorationCount > 0) {
            moviesView.removeItemDecorationAt(0)
        }
        moviesView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Integer division: a dimension of 16px gives 8px on each side, so neighbouring
                // items sit 16px apart; an odd 15px gives 7px each side.
                val halfSpace = resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                outRect.left = halfSpace
                outRect.right = halfSpace
            }
        })
    }

    private fun openImdbPage() {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Only reachable from the menu item, which is visible only when imdbId is non-empty.
        customTabsIntent.launchUrl(this, Uri.parse("https://m.imdb.com/name/$imdbId"))
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    companion object CastProfileLauncher {
        fun open(activity: Activity, cast: Cast, poster: View) {
            val intent = Intent(activity, CastProfileActivity::class.java)
            // The key must match the one the cast property reads.
            intent.putExtra("anime", cast)

            val bundle = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity, poster, "poster")
                    .toBundle()
            // Passes the transition bundle as activity options so the poster animates into the new
            // screen.
            ContextCompat.startActivity(activity, intent, bundle)
        }
    }

    // Uses the loaded poster bitmap to also fill the header background
    class BackgroundTarget(private val activity: CastProfileActivity, imageView: ImageView) : BitmapImageViewTarget(imageView) {
        override fun setResource(resource: Bitmap?) {
            super.setResource(resource)
            // A null bitmap still produces a BitmapDrawable, just one with no bitmap.
            val background = if (resource != null) BitmapUtils.transform(resource, activity) else null
            activity.findViewById<ImageView>(R.id.backgroundHeader)
                    .background = BitmapDrawable(activity.resources, background)
        }
    }
}
