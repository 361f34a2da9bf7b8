/*
 * Hosts the main screen, where a bottom bar switches among five root fragments and sets the
 * toolbar title and scroll behaviour for each, with optional interstitial ads on some tabs.
 * onCreate sets the layout first, because every later step looks up views, then wires the VIP
 * button, search and tabs and runs Drive sync, the launch ad, the rate prompt, the update check,
 * ad preloading, the notification permission request and data loading. Most features depend on the
 * UserPrefs login and account-link flags and on AppConfig switches, and premium users skip ads.
 */
package xyz.dalmeno.gomovies.view.home

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.ncapdevi.fragnav.FragNavController
import com.roughike.bottombar.BottomBar

import unnamed.AdCallbacks
import unnamed.AdManager
import unnamed.FavoritesFragment
import unnamed.Logger
import unnamed.NotificationPermission
import unnamed.PermissionRequest
import unnamed.RankFragment
import unnamed.RateDialog
import unnamed.ScrollAwareFragment
import unnamed.SystemUtils
import unnamed.TransactionOptions
import unnamed.UserPrefs
import unnamed.AppUtils

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.ads.RewardOfferHideAdActivity
import xyz.dalmeno.gomovies.ads.XyzInterstitial
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.databackupservice.SyncGoogleDriveService
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.BaseActivity
import xyz.dalmeno.gomovies.view.DonateActivity
import xyz.dalmeno.gomovies.view.SearchActivity
import xyz.dalmeno.gomovies.view.UpgradeVipActivity
import xyz.dalmeno.gomovies.view.fragment.tmdb.CollectionsFragment
import xyz.dalmeno.gomovies.view.widget.TextViewSmoothSwitch

class MainActivity : BaseActivity() {

    private val simpleName = MainActivity::class.java.simpleName

    /**
     * Bottom-bar position selected at startup, read from the "start_tab" intent extra and
     * defaulting to position 0.
     */
    private var startTab: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be read before setupTabs, which selects this position as its last step.
        startTab = intent.getIntExtra("start_tab", 0)
        setContentView(R.layout.activity_main)
        refreshVipState()

        setupSearchButton()
        setupTabs(savedInstanceState)
        syncToGoogleDrive()
        showInterstitialAd()
        showRateDialog()
        checkUpdate()
        // Preload ad
        if (UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked()) {
            // Preloading uses the same login and link gate as the tab ads but does not check
            // premium.
            AdManager.with(this).preload()
        }
        // Request permission post notification
        if (SystemUtils.apiLevel() >= Build.VERSION_CODES.TIRAMISU) {
            NotificationPermission.requestPermission(this)
        }
        Loader.loadAll(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the VIP button reflects purchases or offers that changed while
        // another screen was in front.
        refreshVipState()
    }

    /**
     * Back on any tab other than movie returns to the movie tab and reshows a bar hidden by
     * scrolling. Only back on the movie tab leaves the screen, showing an exit ad first when that
     * ad is enabled and the user is not premium.
     */
    override fun onBackPressed() {
        val bottomBar: BottomBar = findViewById(R.id.bottomBar)
        if (bottomBar.getCurrentTabId() != R.id.tab_movie) {
            bottomBar.selectTabWithId(R.id.tab_movie)
            bottomBar.getShySettings().showBar()
        } else {
            // Show exit ad
            if (AppConfig.isExitAdEnabled() && !UserPrefs.isPremium()) {
                AdManager.with(this).showExitAd()
            }
            super.onBackPressed()
        }
    }

    /**
     * Queries Play for update info asynchronously. When an update is available and immediate mode
     * is allowed, it starts the immediate update flow with request code 1000. A failure to start
     * the flow is swallowed.
     */
    fun checkUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                    AppUpdateType.IMMEDIATE)) {
                // Start an immediate update when one is available
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            1000)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Loads a launch interstitial only when the feature is enabled, the stored count is strictly
     * above the configured minimum, and the user is logged in, linked and not premium. Example:
     * with a minimum of 2, launches that read 0, 1 or 2 show nothing, and the one that reads 3
     * loads an ad. The ad is shown from onAdLoaded, and only if the activity is still alive,
     * because loading finishes later.
     */
    fun showInterstitialAd() {
        val launchCount = UserPrefs.getLaunchCount()
        if (AppConfig.isInterstitialEnabled() && launchCount > AppConfig.getInterstitialMinCount() && !UserPrefs.isPremium() && UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked()) {
            val interstitial = XyzInterstitial(this)
            interstitial.adUnitId = AppConfig.getInterstitialAdUnitId()
            interstitial.listener = object : AdCallbacks.Listener {
                override fun onAdFailed() {}

                override fun onAdClicked() {}

                override fun onAdClosed() {}

                override fun onAdLoaded() {
                    if (SystemUtils.isActivityAlive(this@MainActivity)) {
                        interstitial.show()
                    }
                }

                override fun onAdRewarded() {}

                override fun onAdShowed() {}
            }
            interstitial.load()
        }
        // Incremented on every launch, whether or not the ad gate passed.
        UserPrefs.setLaunchCount(launchCount + 1)
    }

    /**
     * Builds and shows the rate prompt; RateDialog interprets the count, interval and day
     * settings.
     */
    fun showRateDialog() {
        RateDialog.with(this).setStartCount(0).setInterval(3)
            .setMinDays(2).setShowTitle(true).setCancelable(true)
            .setShowNeutral(false).setCallback { where: Int ->
                if (where == DialogInterface.BUTTON_POSITIVE) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    FirebaseAnalytics.getInstance(this).logEvent("Rate", Bundle.EMPTY)
                }
            }.show()
        // Called right after show on every launch; the counters restart only once the prompt showed.
        RateDialog.reset(this)
    }

    /**
     * Starts the Drive sync service only when a backup path is set and the sync_drive preference
     * is on. A failure from startService is logged instead of thrown, so startup continues.
     */
    fun syncToGoogleDrive() {
        val backupPath = UserPrefs.getBackupPath()
        if (backupPath.isNotEmpty()) {
            val isSyncToDrive: Boolean =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_drive", false)
            if (isSyncToDrive) {
                try {
                    val intent = Intent(this, SyncGoogleDriveService::class.java)
                    intent.action = "xyz.wmfall.animetv.action.SYNC_TO_GOOGLE_DRIVE"
                    startService(intent)
                } catch (e: Exception) {
                    Logger.log(e)
                }
            }
        }
    }

    /**
     * Expands the app bar with animation before changing the toolbar flags, so a tab that uses 0
     * (no scrolling) starts with the toolbar fully shown. The flags are written into the toolbar's
     * existing layout params object.
     */
    fun setAppBarScrollFlags(scrollFlags: Int) {
        val appBarLayout: AppBarLayout = findViewById(R.id.appBarLayout)
        appBarLayout.setExpanded(true, true)
        val toolbar: RelativeLayout = findViewById(R.id.toolbar)
        val params: AppBarLayout.LayoutParams =
            toolbar.getLayoutParams() as AppBarLayout.LayoutParams
        params.scrollFlags = scrollFlags
    }

    /**
     * Infix or binds tighter than &&, so this reads loggedIn && linked && ((premiumUser &&
     * vipActive) or rewardOffer). Example: a logged-in, linked non-premium user with a reward
     * offer sees the button, while a user who is not logged in never does. The result is also
     * stored in UserPrefs.
     */
    fun refreshVipState() {
        val isShowUser =
            UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked() && (AppUtils.isPremiumUser(this) && AppConfig.isVipActive()) or AppConfig.hasRewardOffer()
        UserPrefs.setVipState(isShowUser)
        findViewById<FrameLayout>(R.id.user).visibility =
            if (isShowUser) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iconUser).setImageResource(if (UserPrefs.isPremium()) R.drawable.crown else R.drawable.remove_ads)
        // Click targets are checked in order: purchase data containing "lifetime" opens donation,
        // then a reward offer opens its screen, and anything else opens the VIP upgrade.
        findViewById<FrameLayout>(R.id.user).setOnClickListener {
            if (UserPrefs.getPurchaseData().contains("lifetime")) {
                DonateActivity.start(this)
            } else if (AppConfig.hasRewardOffer()) {
                startActivity(Intent(this, RewardOfferHideAdActivity::class.java))
            } else {
                UpgradeVipActivity.start(this)
            }
        }
    }

    /**
     * The order of the root fragments defines the switchTab indices: 0 home, 1 rank, 2
     * collections, 3 favorites, 4 settings. Home and favorites let the toolbar scroll and snap;
     * the other tabs keep it fixed.
     */
    fun setupTabs(savedInstanceState: Bundle?) {
        // Ad callback functions
        fun onRankTabShown() {}
        fun onCollectionTabShown() {}
        fun onMovieTabShown() {}

        val navController: FragNavController =
            FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.content).rootFragments(
                    mutableListOf(HomeFragment(),
                            RankFragment(), CollectionsFragment(),
                            FavoritesFragment(), SettingsFragment())).build()
        val options = TransactionOptions.builder()
            .setAnimations(R.anim.fade_in_replace_fragment, R.anim.fade_out_replace_fragment)
            .build()

        findViewById<BottomBar>(R.id.bottomBar).setOnTabSelectListener { tabId: Int ->
            when (tabId) {
                R.id.tab_movie -> {
                    navController.switchTab(0, options)
                    findViewById<TextViewSmoothSwitch>(R.id.titleTab).setText(R.string.tab_home)
                    setAppBarScrollFlags(SCROLL_FLAG_SCROLL or SCROLL_FLAG_SNAP)
                    // Show interstitial ad
                    if (AppConfig.isTabAdEnabled() && UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked() && !UserPrefs.isPremium()) {
                        AdManager.with(this)
                            .showInterstitialThen(AppConfig.getTabAdUnitId()) { onMovieTabShown() }
                    }
                }
                R.id.tab_rank -> {
                    navController.switchTab(1, options)
                    findViewById<TextViewSmoothSwitch>(R.id.titleTab).setText(R.string.tab_rank)
                    setAppBarScrollFlags(0)
                    // Show interstitial ad
                    if (AppConfig.isTabAdEnabled() && UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked() && !UserPrefs.isPremium()) {
                        AdManager.with(this)
                            .showInterstitialThen(AppConfig.getTabAdUnitId()) { onRankTabShown() }
                    }
                }
                R.id.tab_collection -> {
                    navController.switchTab(2, options)
                    findViewById<TextViewSmoothSwitch>(R.id.titleTab).setText(R.string.tab_collection)
                    setAppBarScrollFlags(0)
                    // Show interstitial ad
                    if (AppConfig.isTabAdEnabled() && UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked() && !UserPrefs.isPremium()) {
                        AdManager.with(this).showInterstitialThen(AppConfig.getTabAdUnitId()) {
                            onCollectionTabShown()
                        }
                    }
                }
                R.id.tab_favorites -> {
                    navController.switchTab(3, options)
                    findViewById<TextViewSmoothSwitch>(R.id.titleTab).setText(R.string.tab_favorite)
                    setAppBarScrollFlags(SCROLL_FLAG_SCROLL or SCROLL_FLAG_SNAP)
                }
                R.id.tab_settings -> {
                    navController.switchTab(4, options)
                    findViewById<TextViewSmoothSwitch>(R.id.titleTab).setText(R.string.tab_settings)
                    setAppBarScrollFlags(0)
                }
            }
        }
        val appBarLayout: AppBarLayout = findViewById(R.id.appBarLayout)
        // verticalOffset runs from 0 when the bar is expanded to -scrollRange when it is fully
        // collapsed, and the flag is false only at full collapse. Example: with a range of 150,
        // offset -150 gives false and -80 gives true. Only fragments implementing
        // ScrollAwareFragment are notified.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val scrollRange: Int = AppUtils.getScrollRange(this)
            val currentFragment: Fragment = navController.getCurrentFrag()
            if (currentFragment is ScrollAwareFragment) {
                val isEnabledAppBar = -scrollRange != verticalOffset
                currentFragment.onAppBarStateChanged(isEnabledAppBar)
            }
        })
        // The rank and collection tabs are hidden unless the user is logged in with a linked
        // account, the same gate the search button uses.
        findViewById<BottomBar>(R.id.bottomBar).getTabWithId(R.id.tab_rank).visibility =
            if (UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked()) View.VISIBLE else View.GONE
        findViewById<BottomBar>(R.id.bottomBar).getTabWithId(R.id.tab_collection).visibility =
            if (UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked()) View.VISIBLE else View.GONE
        findViewById<BottomBar>(R.id.bottomBar).selectTabAtPosition(startTab)
    }

    fun setupSearchButton() {
        // Search is visible only to logged-in users with a linked account. The click handler is
        // attached either way, but a GONE view cannot be clicked.
        findViewById<ImageButton>(R.id.search).visibility =
            if (UserPrefs.isLoggedIn() && UserPrefs.isAccountLinked()) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    /**
     * Every permission request proceeds at once, with no rationale shown first.
     */
    fun onPermissionRequest(request: PermissionRequest) {
        request.proceed()
    }

    fun onPostNotificationsGranted() {}

    companion object
}
