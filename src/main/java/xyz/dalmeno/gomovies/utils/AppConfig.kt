/*
 * Holds the app's remote settings as keyed values in vo0 and exposes each one as a typed property
 * or function with a built-in default. Calling init fills the store. On the first run it imports
 * the bundled "config" asset and sets the initial_local flag; on every run it then fetches JSON
 * from the config_url resource on an IO thread and imports it on the main thread. Importing copies
 * every top-level JSON key into vo0, so network values overwrite asset values with the same key.
 * The getters read vo0 on each access, and the functions near the end repeat existing settings
 * under the names other screens ask for.
 */
package xyz.dalmeno.gomovies.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64

import java.io.InputStream
import java.util.Scanner

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

import unnamed.Logger
import unnamed.vo0

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.model.AnimeSource

object AppConfig {
    /**
     * Runs synchronously on the subscribing thread, which is IO through initFromNetwork. It emits
     * the whole response body as one string and then completes. An exception thrown inside
     * Observable.create, for example by execute, reaches the subscriber's error callback.
     */
    private fun fetchConfig(context: Context, emitter: ObservableEmitter<String>) {
        val client = OkHttpClient.Builder().build()
        val request = Request.Builder().url(context.getString(R.string.config_url)).get().build()
        val body = client.newCall(request).execute().body
        emitter.onNext(body?.string()!!)
        emitter.onComplete()
    }

    val showStartAdAfterLaunchCount: Int
        get() = vo0.get("show_start_ad_after_number_launch", 1)

    val timeLimitActionAds: Long
        get() = getLong("time_limit_action_ads", 60000)

    val isOfferRewardedRemoveAds: Boolean
        get() = vo0.get("enable_offer_rewarded_remove_ads", false)

    val emailFeedback: String
        get() = getStringOrDefault("email_feedback")

    val isPayEnabled: Boolean
        get() = vo0.get("enable_pay", false)

    val packageName: String
        get() = getStringOrDefault("package_name", "xyz.vc.gogomovies")

    val initSources: List<AnimeSource>
        get() {
            // An empty setting splits into [""], and valueOf("") throws and is skipped, so the
            // result is empty. A list of two constant names plus one unknown name gives just the
            // two constants.
            val sourceStr = getStringOrDefault("sources_init", "")
            val result = ArrayList<AnimeSource>()
            for (s in sourceStr.split(",")) {
                try {
                    val source = AnimeSource.valueOf(s)
                    result.add(source)
                } catch (e: Exception) {
                    // skip unknown source names
                }
            }
            return result
        }

    fun init(context: Context, initListener: (() -> Unit)?) {
        // initial_local marks that the bundled asset has been imported once. Both branches then
        // refresh from the network, and the listener fires after that fetch succeeds or fails.
        if (!vo0.get("initial_local", false)) {
            loadAssetConfig(context)
            vo0.set("initial_local", true)
            initFromNetwork(context, initListener)
        } else {
            initFromNetwork(context, initListener)
        }
    }

    private fun importJson(json: String) {
        val jsonObject = JSONObject(json)
        for (key in jsonObject.keys()) {
            // Each value is stored as JSONObject.get returns it (String, Integer, Boolean, nested
            // JSONArray or JSONObject), so it keeps its JSON type.
            vo0.set(key, jsonObject.get(key))
        }
    }

    private fun loadAssetConfig(context: Context) {
        // The asset is read on the calling thread before the network fetch starts, and use closes
        // the stream even if reading fails.
        val inputStream = context.assets.open("config")
        val json = inputStream.use { readStream(it) }
        importJson(json)
    }

    @SuppressLint("CheckResult")
    fun initFromNetwork(context: Context, initListener: (() -> Unit)? = null) {
        // The returned Disposable is not kept. The listener runs on the main thread on both the
        // success path and the error path, so callers proceed whether or not the fetch worked.
        Observable.create<String> { emitter -> fetchConfig(context, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { json ->
                    importJson(json)
                    Logger.log("AppConfig", json)
                    initListener?.invoke()
                }, {
                    Logger.logException(Exception(it))
                    initListener?.invoke()
                }
            )
    }


    private fun readStream(inputStream: InputStream): String {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty stream has no token and gives "".
        return Scanner(inputStream).useDelimiter("\\A").run {
            if (hasNext()) {
                next()
            } else {
                ""
            }
        }
    }

    val timeLimitAdSplash: Long
        get() = getLong("time_limit_ad_splash", 3688)

    val isCheckVersion: Boolean
        get() = vo0.get("check_version", true)

    val returnTime: Long
        get() = getLong("return_time", 1800000)

    val adSplashConfig: String
        get() = getStringOrDefault("ad_splash", "[]")

    val adConfigStartApp: String
        get() = getStringOrDefault("ad_config_start_app", "[]")

    val adConfigStartPlay: String
        get() = getStringOrDefault("ad_config_start_play", "[]")

    val adConfigEndPlay: String
        get() = getStringOrDefault("ad_config_end_play", "[]")

    val pangleId: String
        get() = getStringOrDefault("pangle_id")

    val defaultSourceSearch: Int
        get() = vo0.get("source_search_default", 0)

    /**
     * A stored value that is not valid Base64, or that does not decode to a JSON object, makes
     * this getter throw.
     */
    val sourceAnimeConfig: JSONObject
        get() {
            // stored as Base64-encoded JSON
            return JSONObject(String(Base64.decode(getStringOrDefault("source_anime_2", "eyJjYXQiOiJUSEVNT1ZJRURCIiwidGFicyI6W3sidGl0bGUiOiJQb3B1bGVyIiwic291cmNlIjoiVEhFTU9WSUVEQiIsInR5cGUiOiJ0cmVuZGluZyJ9LHsidGl0bGUiOiJGaWxtIFRlcmJhcnUiLCJzb3VyY2UiOiJMQVlBUkxFQkFSIiwidHlwZSI6Im1vdmllIn0seyJ0aXRsZSI6IlNlcmkiLCJzb3VyY2UiOiJBSUdPRFJBTUEiLCJ0eXBlIjoic2VyaWVzIn1dfQ=="), Base64.DEFAULT), Charsets.UTF_8))
        }

    fun getLong(key: String, defaultValue: Long): Long {
        return vo0.get(key, defaultValue)
    }

    val isNotifyNewVersion: Boolean
        get() = vo0.get("notify_new_version", true)

    /**
     * Writes straight to vo0; a later importJson that carries the same key overwrites it.
     */
    fun setString(key: String, value: String) {
        vo0.set(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // On any read exception the key is deleted from the store and the default is returned.
        return try {
            vo0.get(key, defaultValue)
        } catch (e: Exception) {
            vo0.delete(key)
            defaultValue
        }
    }

    val isForceUpdate: Boolean
        get() = vo0.get("force_update", false)

    val excludeSources: List<AnimeSource>
        get() {
            // Entries that are not AnimeSource names are logged and dropped. This includes the
            // single empty entry from an empty setting, so an empty setting gives an empty list.
            return getStringOrDefault("exclude_sources", "").split(",").mapNotNull {
                try {
                    AnimeSource.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    null
                }
            }
        }

    val isShowAdAtEndApp: Boolean
        get() = vo0.get("show_ad_at_end_app", false)

    val isShowAdWhenEndPlay: Boolean
        get() = vo0.get("show_ad_when_end_play", true)

    val isShowAdWhenDownload: Boolean
        get() = vo0.get("show_ad_when_download", true)

    val isShowAdAtStartApp: Boolean
        get() = vo0.get("show_ad_at_start_app", false)

    val isShowAdWhenStartPlay: Boolean
        get() = vo0.get("show_ad_when_start_play", true)

    val isShowBannerInSearch: Boolean
        get() = vo0.get("show_banner_in_search", true)

    val isShowBannerInPlayer: Boolean
        get() = vo0.get("show_banner_in_player", true)

    val isShowBannerInDetail: Boolean
        get() = vo0.get("show_banner_in_detail", true)

    val isShowNativeInDetail: Boolean
        get() = vo0.get("show_native_in_detail", false)

    val isShowBannerInBottomEpisodes: Boolean
        get() = vo0.get("show_banner_in_bottom_episodes", false)

    val bannerConfigDetail: String
        get() = getStringOrDefault("banner_config_detail", "[]")

    val bannerConfigPlayer: String
        get() = getStringOrDefault("banner_config_player", "[]")

    val bannerSearch: String
        get() = getStringOrDefault("banner_search", "[]")

    val adReturn: String
        get() = getStringOrDefault("ad_return", "[]")

    val isShowAdsGoDetail: Boolean
        get() = vo0.get("show_ads_go_detail", false)

    val isShowAdSplash: Boolean
        get() = vo0.get("show_ad_splash", false)

    val isShowAdsChangeTab: Boolean
        get() = vo0.get("show_ads_change_tab", false)

    val isShowAdsClickCategory: Boolean
        get() = vo0.get("show_ads_click_category", false)

    fun getString(key: String): String = getStringOrDefault(key)

    // The main screen's ad and offer settings, under the names it asks for them by.
    fun isExitAdEnabled(): Boolean = isShowAdAtEndApp

    fun isInterstitialEnabled(): Boolean = isShowAdAtStartApp

    fun getInterstitialMinCount(): Int = showStartAdAfterLaunchCount

    /**
     * The interstitial and the tab ad ids both come from ad_config_start_app, a JSON-array string
     * that defaults to "[]".
     */
    fun getInterstitialAdUnitId(): String = adConfigStartApp

    fun isTabAdEnabled(): Boolean = isShowAdsChangeTab

    fun getTabAdUnitId(): String = adConfigStartApp

    /**
     * Returns the enable_pay flag as it is.
     */
    fun isVipActive(): Boolean = isPayEnabled

    fun hasRewardOffer(): Boolean = isOfferRewardedRemoveAds

    fun getStringOrDefault(key: String, defaultValue: String = ""): String {
        return vo0.get(key, defaultValue)
    }

    val isReturnAdEnabled: Boolean
        get() = vo0.get("enable_return_ad", false)

    val searchSources: List<AnimeSource>
        get() {
            val list = ArrayList<AnimeSource>()
            // Defaults to THEMOVIEDB alone. Empty entries, such as one from a trailing comma, are
            // skipped. A non-empty name that is not an AnimeSource constant is not caught, so
            // valueOf's exception leaves the getter.
            val s = getStringOrDefault("sources_search", "THEMOVIEDB")
            for (name in s.split(",")) {
                if (name.isNotEmpty()) {
                    list.add(AnimeSource.valueOf(name))
                }
            }
            return list
        }

    val messageNotifyUpdate: String
        get() = getStringOrDefault("message_notify_update", "Have new version. Update now ?")

    val minVersionSupport: Int
        get() = vo0.get("min_version_support", 1)

    val currentVersion: Int
        get() = vo0.get("current_version", 1)

    val packDiscount: String
        get() = getStringOrDefault("pack_discount", "{}")

    fun getIronsourceId(defaultValue: String): String {
        return getStringOrDefault("ironsource_id", defaultValue)
    }

    val mediationBidding: String
        get() = getStringOrDefault("mediation_bidding", "max")

    val tmdbApiKey: String
        get() = getStringOrDefault("tmdb_api_key", "YOUR_TMDB_API_KEY")

    val nativeAds: String
        get() = getStringOrDefault("native_ads", "[]")

    val mainUi: String
        get() = getStringOrDefault("main_ui", AnimeSource.THEMOVIEDB.name)

    /** Whether ad views offer "remove ads": only when buying is turned on (enable_pay). */
    val isShowRemoveAds: Boolean
        get() = isPayEnabled


    // The list and search screens' settings, under the names they read them by.
    /** The home screen's tabs: [sourceAnimeConfig] ("source_anime_2"). */
    fun getHomeConfig(): JSONObject = sourceAnimeConfig

    @JvmName("tmdbApiKeyValue")
    fun getTmdbApiKey(): String = tmdbApiKey

    /** The sources the search screen searches: the user's choice, else the config's "sources_search". */
    val sources: List<AnimeSource>
        get() = unnamed.getSourceSearch()

    /** The search tab shown first. */
    val lastSourceSelected: Int
        get() = defaultSourceSearch

    /** One of the search banner's ad codes ("banner_search"), picked at random; empty when there is none. */
    val randomBannerCode: String
        get() {
            // The default "[]" gives "". With three codes, nextInt(3) picks index 0, 1 or 2 with
            // equal chance. A value that is not a JSON array throws JSONException.
            val codes = org.json.JSONArray(bannerSearch)
            return if (codes.length() == 0) "" else codes.get(kotlin.random.Random.nextInt(codes.length())).toString()
        }

    /** Whether the search screen shows its banner ("show_banner_in_search"). */
    val isBannerAtSettingsEnabled: Boolean
        get() = isShowBannerInSearch

    /** Whether the player shows an ad before playing ("show_ad_when_start_play"). */
    val isShowInterstitialStartPlayer: Boolean
        get() = isShowAdWhenStartPlay

    /** Whether the player shows an ad when it is left ("show_ad_when_end_play"). */
    val isShowInterstitialExitPlayer: Boolean
        get() = isShowAdWhenEndPlay

}
