/*
 * Shows the detail screen for one Anime passed in the launching intent. It binds the data already
 * in hand, then fetches fuller details, episodes, extra videos, cast and related titles through a
 * Loader built from that anime. A successful detail load replaces `anime`, rebinds every section
 * and starts the four follow-up loads, and each of those redraws only its own section. All
 * subscriptions share one CompositeDisposable that is released in onDestroy. Favourite,
 * subscription, recent-play and collection state live in AnimeDatabase, and while the screen is
 * resumed an event-bus subscription refreshes the menu and the episode grid.
 */
package xyz.dalmeno.gomovies.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_detail_anime.*
import unnamed.AndroidSchedulers
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.AnimeLink
import unnamed.BitmapTarget
import unnamed.Cast
import unnamed.CastAdapter
import unnamed.CompositeDisposable
import unnamed.EpisodeAdapter
import unnamed.Episode
import unnamed.EventBus
import unnamed.GridSpacingItemDecoration
import unnamed.ImageLoader
import unnamed.LightAnimeAdapter
import xyz.dalmeno.gomovies.model.LinkPlay
import unnamed.Logger
import unnamed.MovieCollection
import unnamed.ColorUtils
import unnamed.ThemeUtils
import unnamed.BlurUtils
import unnamed.Schedulers
import unnamed.SeasonAdapter
import unnamed.Subscribe
import unnamed.VideoAdapter
import unnamed.getChecked
import unnamed.isMatch
import unnamed.isVip
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.dalmeno.gomovies.ads.OfferRemoveAds
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.bus.BusEvent
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.widget.ImageViewRatio
import xyz.dalmeno.gomovies.view.widget.MovieGridLayoutManager

class DetailAnimeActivity : BaseActivity() {
    /**
     * Created once in onCreate from the incoming anime and reused by every later load, even after
     * `anime` has been replaced by a detail result.
     */
    private lateinit var loader: Loader
    /**
     * Set by swipe-to-refresh so that loadDetail runs even when episodes are already present, and
     * cleared only after a detail load succeeds.
     */
    private var needsReload = false

    /**
     * Rewritten on every global layout of the poster. The scroll listener compares the scroll
     * offset against it, and it stays 0 until the first layout pass.
     */
    private var posterHeight = 0

    /**
     * Read from the intent in onCreate and replaced wholesale on a detail load. Its episodes and
     * suggestions are then assigned in place by the follow-up loads.
     */
    private lateinit var anime: Anime

    private lateinit var animeDb: AnimeDatabase

    private var fromNews = false

    /**
     * Accumulates the extra videos. loadVideos fetches only while the list is empty, so a refresh
     * redraws what is already held instead of fetching again.
     */
    private val videos = arrayListOf<LinkPlay>()

    /**
     * Holds the cast and follows the same fetch-once rule as `videos`, used by loadCasts.
     */
    private val casts = arrayListOf<Cast>()

    private val disposables = CompositeDisposable()

    /**
     * Season number whose episodes fill the episode grid. showEpisodes resets it to the
     * last-watched season every time it runs.
     */
    private var selectedSeason = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the status bar, and with the transparent status bar the
        // poster reaches the top edge of the screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        // From API 33 the typed overload is used, while older versions read an untyped Parcelable
        // and cast it. On both paths `!!` throws if the extra is missing or is not an Anime, so
        // the screen must be started with that extra, as `start` does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            anime = intent.getParcelableExtra(EXTRA_ANIME, Anime::class.java)!!
        }
        else {
            @Suppress("DEPRECATION")
            val parcel = intent.getParcelableExtra<Parcelable>(EXTRA_ANIME)
            anime = (parcel as? Anime)!!
        }

        fromNews = intent.getBooleanExtra(EXTRA_FROM_NEWS, false)
        loader = anime.createLoader(applicationContext)
        animeDb = AnimeDatabase.getInstance(this)

        // The layout must be inflated before any setup call, because the synthetic view properties
        // used below resolve against it.
        setContentView(R.layout.activity_detail_anime)

        // Matches the "poster" name passed to makeSceneTransitionAnimation in `start`, so the
        // caller's view animates into this poster.
        ViewCompat.setTransitionName(poster, "poster")

        setupToolbar()
        setupSwipeRefresh()
        setupPosterLayout()
        updateWatchlistButtons()
        setupScrollListener()
        setClickListeners()
        // bindDetail first renders whatever the passed anime already carries, and loadDetail may
        // then fetch and rebind more.
        bindDetail()
        loadDetail()
    }

    private fun setupToolbar() {
        toolbar.title = ""
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(
                ThemeUtils.resolveColor(this, R.attr.colorPrimary))
        swipeRefresh.setOnRefreshListener {
            // Forces shouldRefresh to return true, so a swipe always starts a detail load.
            needsReload = true
            loadDetail()
        }
    }

    private fun setupPosterLayout() {
        val vto = poster.viewTreeObserver
        // The listener is never removed, so posterHeight follows every relayout, not only the
        // first one.
        vto.addOnGlobalLayoutListener {
            posterHeight = poster.height
        }
    }

    private fun setupScrollListener() {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            val color = if (scrollY >= posterHeight) Color.parseColor("#666768") else Color.TRANSPARENT
            toolbar.setBackgroundColor(color)
            setLightStatusBar(ColorUtils.isLight(color))
            toolbar.title = if (color == Color.TRANSPARENT) "" else anime.title
        })
    }

    private fun shouldRefresh(): Boolean {
        // For example, an anime that arrives with episodes and no pending swipe gets no network
        // load and is shown only from the intent data.
        return anime.hasNoEpisodes() || needsReload
    }

    private fun bindDetail() {
        // Runs from onCreate and again after each detail load, so every show method it calls must
        // tolerate repeated calls. The list sections replace their adapter and drop the previous
        // item decoration each time.
        titleAnime.text = anime.title

        showInfoLabels()
        ImageLoader.load(poster, anime.thumb, BackdropTarget(poster))

        // An empty description leaves detailExpand with whatever text it already shows.
        if (anime.description.isNotEmpty()) detailExpand.text = anime.description
        notification.visibility = if (anime.isSingleAnime) View.GONE else View.VISIBLE
        // The trailer button is hidden when the trailer is null or empty, or when getChecked or
        // isMatch is false. Its click handler relies on this for its `!!`.
        trailer.visibility = if (anime.trailer.isNullOrEmpty() || !getChecked() || !isMatch()) View.GONE else View.VISIBLE

        showCategories()
        showRating()
        showEpisodes()
        // On the first bind `videos` is still empty, so this draws nothing until loadVideos adds
        // items.
        showVideos(videos)
        showCasts()
        showSuggestions()
        showPlayButton()
        showCollection()
    }

    private fun loadDetail() {
        // The early return leaves the refresh spinner untouched. A swipe never takes this path,
        // because it sets needsReload first.
        if (!shouldRefresh()) return

        swipeRefresh.isRefreshing = true

        // retry(7) resubscribes up to seven more times on error before the error callback runs.
        val ds = loader.getAnimeDetails(anime)
                .retry(7)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The fetched object replaces the old one. Episodes and suggestions come from
                    // separate loads that are assigned onto this new object.
                    anime = it
                    needsReload = false
                    bindDetail()
                    loadVideos()
                    loadCasts()
                    loadListEpisode()
                    loadSuggestion()
                    // The menu is rebuilt because the IMDb item's visibility depends on the new
                    // anime's imdbId.
                    invalidateOptionsMenu()
                }, { t ->
                    Logger.logException(Exception(t))
                    // On failure the spinner stops, the sections stay as first bound, and
                    // needsReload keeps its value, so the next swipe tries again.
                    swipeRefresh.isRefreshing = false
                })

        disposables.add(ds)
    }

    private fun loadListEpisode() {
        // The spinner started in loadDetail is stopped here rather than when the details arrive,
        // so it also covers the episode load. This load runs on the computation scheduler and has
        // no retry.
        val ds = loader.getEpisodes(anime)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listEpisode ->
                    Logger.log("loadListEpisode", listEpisode.toString())
                    // Overwrites the episode list of the current anime, which later drives the
                    // play button, the season strip and playEpisode indices.
                    anime.episodes = listEpisode
                    swipeRefresh.isRefreshing = false
                    showEpisodes()
                    showPlayButton()
                    // The bottom banner is configured only from here, so it keeps its layout state
                    // until episodes arrive.
                    updateBottomBanner()
                }, { t ->
                    Logger.logException(Exception(t))
                    swipeRefresh.isRefreshing = false
                })

        disposables.add(ds)
    }

    private fun loadSuggestion() {
        val ds = loader.getRelatedAnimes(anime)
                .retry(7)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Replaces the suggestions list wholesale, and showSuggestions then rebuilds
                    // its adapter.
                    anime.suggestions = it
                    Logger.log("TMDB", it.toString())
                    showSuggestions()
                }, { t ->
                    Logger.logException(Exception(t))
                })

        disposables.add(ds)
    }

    private fun loadVideos() {
        if (videos.isEmpty()) {
            val ds = loader.getAnimeExtras(anime)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // An empty result adds nothing and skips the redraw.
                        if (it.isNotEmpty()) {
                            videos.addAll(it)
                            showVideos(videos)
                        }
                    }, { t ->
                        Logger.logException(Exception(t))
                    })

            disposables.add(ds)
        }
        else {
            showVideos(videos)
        }
    }

    private fun loadCasts() {
        if (casts.isEmpty()) {
            val ds = loader.getCast(anime)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The result is appended even when it is empty, in which case showCasts
                        // draws nothing and the next loadCasts fetches again.
                        casts.addAll(it)
                        showCasts()
                    }, { t ->
                        t.printStackTrace()
                    })

            disposables.add(ds)
        }
        else {
            showCasts()
        }
    }

    private fun playEpisode(episodeId: String) {
        // An ID not found in the list resolves to index 0, so the player starts at the first
        // episode.
        val episodeIndex = indexOfEpisode(episodeId)
        AnimePlayer.start(this, anime, episodeIndex)
        Logger.log("DETAILANIME", episodeIndex.toString())
        FirebaseAnalytics.getInstance(this).logEvent("Play", Bundle.EMPTY)
    }

    private fun updateBanner() {
        val config = AppConfig
        // This runs on every onResume. The banner appears only when the config flag is on, isMatch
        // is true and isVip is false, and otherwise it is removed from the layout.
        if (config.isShowBannerInDetail && isMatch() && !isVip) {
            banner.size = BannerWrapper.BannerSize.LARGE
            banner.load(config.bannerConfigDetail)
            banner.setOfferRemoveAds(OfferRemoveAds.LARGE_BANNER)
            banner.show()
        }
        else {
            banner.visibility = View.GONE
        }
    }

    private fun updateBottomBanner() {
        val config = AppConfig
        // Same rule as updateBanner, with the added requirement that the anime is not a single
        // title.
        if (config.isShowBannerInBottomEpisodes && !anime.isSingleAnime && isMatch() && !isVip) {
            bannerBottom.size = BannerWrapper.BannerSize.LARGE
            bannerBottom.load(config.bannerConfigDetail)
            bannerBottom.setOfferRemoveAds(OfferRemoveAds.LARGE_BANNER)
            bannerBottom.show()
        }
        else {
            bannerBottom.visibility = View.GONE
        }
    }

    private fun updateNativeAds() {
        val config = AppConfig
        // Also requires getChecked. When native ads are shown, bannerConfigDetail is handed over
        // as the banner to use if the native load fails.
        if (config.isShowNativeInDetail && isMatch() && getChecked() && !isVip) {
            nativeAds.setTextRemoveAds(getString(R.string.remove_ads))
            nativeAds.setShowRemoveAd(config.isShowRemoveAds)
            nativeAds.setConfigBannerWhenNativeFail(config.bannerConfigDetail)
            nativeAds.setOfferRemoveAds(OfferRemoveAds.LARGE_BANNER)
            nativeAds.loadAds()
        }
        else {
            nativeAds.visibility = View.GONE
        }
    }

    private fun showCasts() {
        if (casts.isNotEmpty()) {
            castsContainer.visibility = View.VISIBLE

            // A new adapter is built on each call over the shared `casts` list.
            castsView.adapter = CastAdapter(casts)

            castsView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // Removes the one decoration added by a previous call so spacing does not stack. This
            // relies on this method being the only one that decorates castsView.
            if (castsView.itemDecorationCount > 0) castsView.removeItemDecorationAt(0)

            castsView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each item gets half the dimension on both sides, so neighbours end up a full
                    // dimension apart. For example, 16px gives 8 left and 8 right, which is 16
                    // between two items.
                    val space = resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                    outRect.right = space
                    outRect.left = space
                }
            })
        }
    }

    private fun showCategories() {
        if (anime.categories.isNotEmpty() && getChecked() && isMatch()) {
            categories.visibility = View.VISIBLE

            val text = buildString {
                // Every name is followed by ", ". trim drops the final space and the substring
                // below drops the final comma. For example, "Action, Drama, " becomes "Action,
                // Drama," and then "Action, Drama".
                for (category in anime.categories) append("${category.name}, ")
            }.trim()

            val categoryLabel = getString(R.string.anime_categories) + " " + text.substring(0, text.length - 1)
            val spannableString = SpannableString(categoryLabel)
            for (category in anime.categories) {
                val name = category.name
                // indexOf returns the first match anywhere in the label, prefix included, so each
                // name's spans go on its first occurrence. A name not found is skipped.
                val index = categoryLabel.indexOf(name)
                if (index < 0) continue

                // The click span and the color span cover the same character range, and each
                // category gets its own pair.
                val span = CategoryClickSpan(this, category)
                spannableString.setSpan(span, index, index + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val textColor = ForegroundColorSpan(category.style.color)
                spannableString.setSpan(textColor, index, index + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            categories.text = spannableString
            // Without LinkMovementMethod the TextView would not deliver taps to the
            // ClickableSpans.
            categories.movementMethod = LinkMovementMethod()
        }
        else {
            categories.visibility = View.GONE
        }
    }

    private fun showCollection() {
        val collection = anime.collection
        // Without a collection this section is left untouched. The container is made visible only
        // by CollectionPosterTarget, once the poster loads.
        if (collection != null) {
            // The save icon reflects whether the collection is already stored in the database.
            val saveImage = if (AnimeDatabase.getInstance(this).collectionExists(collection))
                R.drawable.baseline_check_circle_checked_24
            else
                R.drawable.baseline_check_circle_24

            saveCollection.setImageResource(saveImage)

            ImageLoader.load(collectionPoster, collection.poster, CollectionPosterTarget(collection, collectionPoster))
        }
    }

    private fun showRating() {
        rateCount.apply {
            // The text is filled even when the view is hidden, with the count in parentheses after
            // the rate.
            visibility = if (anime.rate.isEmpty()) View.GONE else View.VISIBLE
            text = "${getString(R.string.rate)} :  ${anime.rate} ( ${anime.rateCount} )"
        }
    }

    private fun showDownloadButton() {
        // Download visibility is touched only when both checks pass. Otherwise it keeps its layout
        // state.
        if (getChecked() && isMatch()) {
            download.visibility = if (anime.episodes.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun showPlayButton() {
        // The play button is only ever made visible here, so an empty list does not hide it.
        if (anime.episodes.isNotEmpty()) {
            play.visibility = View.VISIBLE
            showDownloadButton()
        }
    }

    private fun showEpisodes() {
        // All four conditions must hold, or the whole episode section is hidden.
        if (!anime.isSingleAnime && getChecked() && isMatch() && anime.episodes.isNotEmpty()) {
            episodesContainer.visibility = View.VISIBLE
            Logger.log("EPISODE", anime.episodes.toString())
            Logger.log("SEASON", getSeasons().toString())
            // Every call, including those from refreshMenu after a progress event, resets the
            // selection to the last-watched season and drops any season the user picked by hand.
            selectedSeason = findLastWatchedSeason()

            val seasons = getSeasons()
            val adapter = SeasonAdapter(seasons, selectedSeason)
            // The episode grid is built only inside this listener. It replaces the adapter, the
            // layout manager and the single spacing decoration for the chosen season.
            adapter.setOnSeasonChangeListener {
                selectedSeason = it
                // Taps in the grid pass the episode ID to playEpisode.
                episodesView.adapter = EpisodeAdapter(this, anime.id, getEpisodesForSeason()) { s -> playEpisode(s)}
                episodesView.layoutManager = MovieGridLayoutManager(this, resources.getInteger(R.integer.number_column_episode))

                if (episodesView.itemDecorationCount > 0) episodesView.removeItemDecorationAt(0)

                episodesView.addItemDecoration(GridSpacingItemDecoration(resources.getInteger(R.integer.number_column_episode),
                        resources.getDimensionPixelOffset(R.dimen.item_episode_space)))

                episodesView.setHasFixedSize(false)
            }

            seasonsView.adapter = adapter
            seasonsView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            // The season strip is hidden when all episodes share one season.
            seasonsView.visibility = if (seasons.size > 1) View.VISIBLE else View.GONE
        }
        else {
            episodesContainer.visibility = View.GONE
        }
    }

    private fun findLastWatchedSeason() : Int {
        val animeDatabase = AnimeDatabase.getInstance(this)
        val lastEpisodeId = animeDatabase.getLastEpisode(anime.id)

        for (item in anime.episodes) {
            // Returns the season of the episode whose ID matches the last played one stored for
            // this anime.
            if (item.id == lastEpisodeId) return item.season
        }

        // Falls back to the first season in episode order. Indexing [0] needs a non-empty episode
        // list, which showEpisodes, its only caller, guarantees.
        return getSeasons()[0]
    }

    private fun getEpisodesForSeason() : List<Episode> {
        return anime.episodes.filter { it.season == selectedSeason }
    }

    private fun indexOfEpisode(episodeId: String) : Int {
        // The index is into the full list across all seasons. For example, the first episode of
        // season 2 after ten season-1 episodes is index 10.
        for ((index, item) in anime.episodes.withIndex()) {
            if (item.id == episodeId) return index
        }

        return 0
    }

    private fun openImdbReviews() {
        try {
            // Opens the review page for imdbId in a Custom Tab. The menu item is shown only when
            // imdbId is non-null.
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse("https://www.imdb.com/title/" + anime.imdbId + "/reviews/"))
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
        }
    }

    private fun getSeasons() : List<Int> {
        val result = arrayListOf<Int>()

        for (item in anime.episodes) {
            // Collects distinct season numbers in the order they first appear, unsorted. For
            // example, episodes in seasons 2, 2, 1, 2 give [2, 1].
            if (result.indexOf(item.season) == -1) result.add(item.season)
        }

        return result
    }

    private fun showSuggestions() {
        if (anime.suggestions.isNotEmpty() && getChecked() && isMatch()) {
            suggestionContainer.visibility = View.VISIBLE

            val adapter = LightAnimeAdapter(this, anime.suggestions, R.layout.item_anime_light)
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            suggestion.apply {
                this.adapter = adapter
                this.layoutManager = layoutManager

                // Same decoration swap as in showCasts, so repeated calls keep a single half-space
                // margin per side.
                if (itemDecorationCount > 0) removeItemDecorationAt(0)

                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val space = this@DetailAnimeActivity.resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                        outRect.right = space
                        outRect.left = space
                    }
                })
            }
        }
        else {
            suggestionContainer.visibility = View.GONE
        }
    }

    private fun showInfoLabels() {
        yearInfo.apply {
            visibility = if (anime.year.isEmpty()) View.GONE else View.VISIBLE
            text = anime.year
        }

        // A series shows current / total episodes and hides the duration. A single title hides the
        // episode label and shows the duration only when it is non-empty.
        if (!anime.isSingleAnime) {
            episodeInfo.visibility = View.VISIBLE
            episodeInfo.text = "${anime.currentEpisode} / ${anime.totalEpisode}"
            durationInfo.visibility = View.GONE
        }
        else {
            episodeInfo.visibility = View.GONE
            durationInfo.text = anime.duration
            durationInfo.visibility = if (anime.duration.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Applied last, so an anime from this source never shows the episode label.
        if (anime.animeSource == AnimeSource.THEMOVIEDB) episodeInfo.visibility = View.GONE
    }

    private fun showVideos(extras: List<LinkPlay>) {
        // An empty list leaves the container as it is.
        if (extras.isNotEmpty()) {
            videosContainer.visibility = View.VISIBLE

            videosView.adapter = VideoAdapter(extras)

            videosView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            if (videosView.itemDecorationCount > 0) videosView.removeItemDecorationAt(0)

            videosView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val space = resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                    outRect.right = space
                    outRect.left = space
                }
            })
        }
    }

    private fun setClickListeners() {
        addWatchlist.setOnClickListener {
            // The button is disabled around the database toggle to block repeat taps, and is
            // enabled again in the same click.
            addWatchlist.isEnabled = false
            val isFavourite = animeDb.isFavourite(anime.id)
            animeDb.setFavourite(anime, !isFavourite)
            updateWatchlistButtons()
            addWatchlist.isEnabled = true
        }

        trailer.setOnClickListener {
            // The `!!` depends on the button being visible only when the trailer is non-null and
            // non-empty.
            TrailerActivity.start(this, anime.trailer!!)
        }

        download.setOnClickListener {
            DownloaderActivity.start(this, anime)
        }

        notification.setOnClickListener {
            val isSub = animeDb.isSubscribed(anime.id)
            // The message is picked from the state before the toggle, so an already subscribed
            // anime shows the unsubscribe text.
            Toast.makeText(this, if (isSub) R.string.unsubscribe_success else R.string.subscribe_success, Toast.LENGTH_SHORT).show()
            animeDb.setSubscribed(anime, !isSub)
            updateWatchlistButtons()
        }

        play.setOnClickListener {
            // Always plays the first episode of the full list. The button becomes visible only
            // once that list is non-empty.
            playEpisode(anime.episodes[0].id)
        }
    }

    private fun updateWatchlistButtons() {
        // Favourite and subscription state are each read from the database twice per call, once
        // for the icon and once for the background.
        addWatchlist.setImageResource(if (animeDb.isFavourite(anime.id)) R.drawable.ic_check_white_24dp else R.drawable.ic_add_white_24dp)
        addWatchlist.setBackgroundResource(if (animeDb.isFavourite(anime.id)) R.drawable.bg_circle_action_btn_selected else R.drawable.bg_circle_action_btn)
        notification.setImageResource(if (animeDb.isSubscribed(anime.id)) R.drawable.ic_notifications_active_white_24dp else R.drawable.ic_notifications_off_white_24dp)
        notification.setBackgroundResource(if (!animeDb.isSubscribed(anime.id)) R.drawable.bg_circle_action_btn else R.drawable.bg_circle_action_btn_selected)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_detail_anime, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Visibility is recomputed whenever invalidateOptionsMenu runs, for example after a detail
        // load, in refreshMenu and on resume.
        menu?.findItem(R.id.search)?.isVisible = getChecked() && isMatch()
        menu?.findItem(R.id.delete_history_play)?.isVisible = animeDb.isRecentPlay(anime.id)
        menu?.findItem(R.id.imdb)?.isVisible = anime.imdbId != null
        return super.onPrepareOptionsMenu(menu)
    }

    private fun showDeleteHistoryDialog() {
        MaterialDialog(this).show {
            title(R.string.alert_delete_history)
            message(R.string.alert_message_delete_history)
            positiveButton(R.string.delete_history) {
                it.dismiss()
                // Clears the recent-play record, and refreshMenu then hides the delete item, since
                // isRecentPlay is now false.
                animeDb.setRecentPlay(anime, "", false)
                refreshMenu()
                Toast.makeText(this@DetailAnimeActivity, R.string.delete_history_success, Toast.LENGTH_SHORT).show()
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each handled item still falls through to super, and its result is what gets
            // returned.
            android.R.id.home -> onBackPressed()
            R.id.delete_history_play -> showDeleteHistoryDialog()
            R.id.search -> openSearch()
            R.id.imdb -> openImdbReviews()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    override fun onResume() {
        super.onResume()

        try {
            // An exception thrown by registering, for example on a repeated registration, is
            // printed and ignored so onResume continues.
            EventBus.getDefault().register(this)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        updateBanner()
        updateNativeAds()
        refreshMenu()
    }

    override fun onPause() {

        try {
            // Pairs with the registration in onResume, so bus events reach onEvent only while the
            // screen is resumed.
            EventBus.getDefault().unregister(this)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        super.onPause()
    }

    override fun onDestroy() {
        // Disposing every pending load stops their callbacks from touching views after the
        // activity is gone.
        disposables.dispose()
        banner.destroy()
        bannerBottom.destroy()
        Logger.log("DetailAnimeActivity", "onDestroy")
        super.onDestroy()
    }

    private fun refreshMenu() {
        invalidateOptionsMenu()
        // A non-null adapter means the season listener has built the grid once. Rebuilding it
        // through showEpisodes picks up new watch progress.
        if (!anime.isSingleAnime && episodesView.adapter != null) showEpisodes()
    }

    @Subscribe
    fun onEvent(event: BusEvent) {
        // Only the episode-progress event is acted on, and all other events are ignored.
        if (event == BusEvent.UPDATE_PROGRESS_PLAY_EPISODES) refreshMenu()
    }
    /**
     * Fills in the collection section only after its poster bitmap loads, then shows the container
     * and wires the open and save buttons.
     */
    internal inner class CollectionPosterTarget(private val collection: MovieCollection, view: View): BitmapTarget(view as ImageView) {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            super.onBitmapLoaded(bitmap)

            collectionContainer.visibility = View.VISIBLE

            collectionTitle.text = collection.name

            viewCollection.setOnClickListener {
                CollectionActivity.start(this@DetailAnimeActivity, collection)
            }

            saveCollection.setOnClickListener {
                // Toggles the stored state. isSave ends up true only when the collection was just
                // saved.
                val isSave = AnimeDatabase.getInstance(this@DetailAnimeActivity).let { db ->
                    if (db.collectionExists(collection)) {
                        db.deleteCollection(collection)
                        false
                    }
                    else {
                        db.saveCollection(collection)
                        true
                    }
                }

                val saveImage = if (isSave)
                    R.drawable.baseline_check_circle_checked_24
                else
                    R.drawable.baseline_check_circle_24

                saveCollection.setImageResource(saveImage)
            }
        }
    }

    /**
     * Besides showing the poster, blurs the loaded bitmap and uses it as the screen background. A
     * null bitmap yields a drawable with no bitmap.
     */
    internal inner class BackdropTarget(view: View): BitmapTarget(view as ImageViewRatio) {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            super.onBitmapLoaded(bitmap)

            val newBitmap = if (bitmap != null) BlurUtils.blur(bitmap, this@DetailAnimeActivity) else null
            root.background = BitmapDrawable(resources, newBitmap)
        }
    }

    /**
     * Opens the list for one category. The span draws without an underline and sets the paint's
     * link color to colorPrimary.
     */
    class CategoryClickSpan(private val context: Context, private val category: AnimeLink) : ClickableSpan() {
        override fun onClick(widget: View) {
            AnimeByCategoryActivity.start(context, category)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
            ds.linkColor = ContextCompat.getColor(context, R.color.colorPrimary)
        }
    }

    companion object {
        private const val EXTRA_ANIME = "anime"
        private const val EXTRA_FROM_NEWS = "from_news"

        /**
         * Packs the anime into the intent and sets the from-news flag when its title is empty.
         * With a view, a shared-element transition named "poster" is used, and without one the
         * screen opens with no transition.
         */
        fun start(activity: Activity, anime: Anime, view: View?) {
            val intent = Intent(activity, DetailAnimeActivity::class.java)
            intent.putExtra(EXTRA_ANIME, anime)
            intent.putExtra(EXTRA_FROM_NEWS, anime.title.isEmpty())
            if (view != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "poster")
                ContextCompat.startActivity(activity, intent, options.toBundle())
            }
            else {
                activity.startActivity(intent)
            }
        }
    }
}
