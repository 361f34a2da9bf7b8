package xyz.dalmeno.gomovies.view

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import io.paperdb.Paper
import io.reactivex.Observable
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import unnamed.AdListener
import unnamed.AdTracker
import unnamed.AdsUtils
import unnamed.AppServices
import unnamed.BillingManager
import unnamed.CompositeDisposable
import unnamed.IpLoaderCallback
import unnamed.LinkEmitter
import unnamed.SourceRepository
import unnamed.AndroidSchedulers
import unnamed.Schedulers
import unnamed.findGroup
import unnamed.getCacheVersion
import unnamed.getChecked
import unnamed.isFirstTimeOpenApp
import unnamed.isMatch
import unnamed.isVip
import unnamed.logDebug
import unnamed.logException
import unnamed.put
import unnamed.readText
import unnamed.resetFirstTimeOpenApp
import unnamed.setAnimeSource
import unnamed.setCacheVersion
import unnamed.setChecked
import unnamed.setCountry
import unnamed.setMatchId
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.ads.XyzInterstitial
import xyz.dalmeno.gomovies.api.iplocation.IpLoaderManager
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.opensubtitle.SubtitleManager
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.home.MainActivity

class Splash : BaseActivity() {
    private val disposables = CompositeDisposable()
    private val handler = Handler(Looper.getMainLooper())
    private val goMainRunnable = Runnable { onGoMainTimeout() }

    private fun onGoMainTimeout() {
        "SPLASH".logDebug("goMainRunnable")
        startMain()
    }

    // Reads the live version from the Play Store page and emits it as major * 100 + minor (0 on failure)
    private fun fetchLiveVersion(emitter: LinkEmitter<Int>) {
        try {
            val realUrl =
                URL("https://play.google.com/store/apps/details?id=$packageName")
                    .openConnection()
            val play = realUrl.inputStream.readText()

            val matched = play.findGroup("""\["(\d+\.\d+)"\]""", 1, "1.11")
            Log.wtf("checkMatchCondition", "Live version: $matched")

            val major = matched.findGroup("(\\d+)\\.(\\d+)", 1).toInt()
            val minor = matched.findGroup("(\\d+)\\.(\\d+)", 2).toInt()
            emitter.onNext(major * 100 + minor)
        } catch (e: Exception) {
            e.printStackTrace()
            emitter.onNext(0)
        }
        emitter.onComplete()
    }

    private fun migrateLocalData() {
        if (getCacheVersion() <= 11) {
            Paper.book().destroy()
            "initial_local".put(false)
            setCacheVersion(12)
        }
    }

    @SuppressLint("CheckResult")
    private fun checkVersionCondition() {
        Observable.create(this::fetchLiveVersion)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ live ->
                Log.wtf("checkMatchCondition", "Update version: " + "1.11")
                val major = "1.11".findGroup("(\\d+)\\.(\\d+)", 1).toInt()
                val minor = "1.11".findGroup("(\\d+)\\.(\\d+)", 2).toInt()
                val versionCode = major * 100 + minor
                if (versionCode > live) {
                    setChecked(true)
                    setMatchId(false)
                    checkUpdate()
                } else {
                    detectCountry()
                }
            }, { e -> e.printStackTrace() })
            .let(disposables::add)
    }

    private fun showUpdateDialog() {
        MaterialDialog(this).show {
            title(R.string.alert_new_version)
            message(text = AppConfig.messageNotifyUpdate)
            cancelable(false)
            positiveButton(R.string.update_now) {
                openPlayStore()
                FirebaseAnalytics.getInstance(this@Splash).logEvent("Upgrade", Bundle.EMPTY)
                finish()
            }
            negativeButton(if (isForceUpgrade()) R.string.finish_app else R.string.update_late) {
                if (isForceUpgrade())
                    finish()
                else
                    startMain()
            }
        }
    }

    private fun detectCountry() {
        val request = IpLoaderManager(object : IpLoaderCallback {
            override fun onCountryLoaded(countryCode: String) {
                "SPLASH".logDebug(countryCode)
                setCountry(countryCode)
                SubtitleManager.getInstance(this@Splash.applicationContext).loadLanguagesForCountry(countryCode)
                if (resources.getBoolean(R.bool.isBeta)) {
                    setMatchId(true)
                    setChecked(true)
                } else {
                    if (loadSpecialCountries().contains(countryCode)) {
                        setMatchId(true)
                    }
                    setChecked(true)
                    val bundle = Bundle()
                    bundle.putString("Result", isMatch().toString())
                    bundle.putString("CountryCode", countryCode)
                    bundle.putString("Language", deviceLanguage.lowercase(Locale.ROOT))
                    FirebaseAnalytics.getInstance(this@Splash).logEvent("Login", bundle)
                }
                checkUpdate()
            }

            override fun onCountryLoadFailed() {
                val notEmpty =
                    isInAsiaTimeZone && defaultLanguages.contains(deviceLanguage.lowercase(Locale.ROOT))
                setMatchId(notEmpty)
                setChecked(true)

                val bundle = Bundle()
                bundle.putString("Result", isMatch().toString())
                bundle.putString(
                    "TimeZone",
                    (deviceTimeZone.rawOffset / (60 * 60 * 1000)).toString()
                )
                bundle.putString("Language", deviceLanguage.lowercase(Locale.ROOT))
                FirebaseAnalytics.getInstance(this@Splash).logEvent("Login", bundle)
                checkUpdate()
            }
        })
        request.tryLoadIp()
    }

    val deviceLanguage: String
        get() {
            return Locale.getDefault().language
        }

    // The source order is ignored; TheMovieDB is always used
    private fun pickDefaultSource(sources: List<AnimeSource>): AnimeSource {
        return AnimeSource.THEMOVIEDB
    }

    val deviceTimeZone: TimeZone
        get() {
            val calendar = Calendar.getInstance()
            return calendar.timeZone
        }

    private fun initApp() {
        AppConfig.init(this) {
            "SPLASH".logDebug("Completed load newest app config")
        }
        migrateLocalData()
        AppServices.get(this).start()
        if (getChecked() && isMatch()) {
            checkUpdate()
        } else {
            if (!AppConfig.isCheckVersion) detectCountry() else checkVersionCondition()
        }

    }

    private fun isForceUpgrade(): Boolean {
        return AppConfig.isForceUpdate || 12 < AppConfig.minVersionSupport
    }

    val isInAsiaTimeZone: Boolean
        get() {
            val rawOffset = deviceTimeZone.rawOffset
            return (rawOffset == 25200000) or (rawOffset == 28800000) or (rawOffset == 32400000) or (rawOffset == 19800000) //GMT+7, +8, +9, +5:30
        }

    private fun openPlayStore() {
        val appPackageName = AppConfig.packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    private fun checkUpdate() {
        if (12 < AppConfig.currentVersion && AppConfig.isNotifyNewVersion && !isVip) {
            showUpdateDialog()
        } else {
            showAdsOrMain()
        }
    }

    private fun startMain() {
        Observable.create(this::fetchSourceOrder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ picked ->
                "startMain".logDebug(picked.name)
                setAnimeSource(picked)
                val intent = Intent(this@Splash, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }, { e -> logException(Exception(e)) })
            .let(disposables::add)
    }

    private fun fetchSourceOrder(emitter: LinkEmitter<AnimeSource>) {
        val list = SourceRepository.getAll().toMutableList()
        val source = AnimeSource.valueOf(AppConfig.mainUi.uppercase(Locale.ROOT))
        list.remove(source)
        list.add(0, source)
        emitter.onNext(pickDefaultSource(list))
        emitter.onComplete()
    }

    private fun showAdsOrMain() {
        if (!AppConfig.isShowAdSplash
            || !getChecked()
            || !isMatch()
            || isVip
            || isFirstTimeOpenApp
        ) {
            resetFirstTimeOpenApp()
            startMain()
            return
        }

        "SPLASH".logDebug("startMainWithAds")
        val interstitial = XyzInterstitial(this)
        interstitial.setAdConfig(AppConfig.adSplashConfig)
        interstitial.setAdListener(object : AdListener {
            override fun onAdClicked() {}
            override fun onAdLoaded() {
                "SPLASH".logDebug("onAdLoaded")
                if (AdsUtils.isActivityReady(this@Splash)) {
                    handler.removeCallbacks(goMainRunnable)
                    interstitial.show()
                }
            }
            override fun onAdRewarded() {}

            override fun onAdLoadFail() {
                "SPLASH".logDebug("onAdLoadFail")
                startMain()
            }

            override fun onAdClosed() {
                AdTracker.markAdClosed(this@Splash)
                startMain()
            }

            override fun onAdShowed() {}

        })
        interstitial.load()
        // Falls back to the main screen if the ad is not shown in time
        handler.postDelayed(goMainRunnable, AppConfig.timeLimitAdSplash)

    }

    private fun loadSpecialCountries(): List<String> {
        return this.getString(R.string.sp_ct).split(",")
    }

    private val defaultLanguages: List<String>
        get() = listOf("vi", "en", "fil")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BillingManager.init(this)
        setContentView(R.layout.splash)
        initApp()
    }


    override fun onDestroy() {
        disposables.dispose()
        handler.removeCallbacks(goMainRunnable)
        super.onDestroy()
    }
}
