/*
 * Gives single keys of PreferenceStore typed getters and setters. Each getter reads with the index
 * operator or get and passes the default returned when the key is absent. Each setter writes
 * through set. A getter and a setter share a value only by using the same key string. Stored
 * values include flags, counters, timestamps, enums, a source list and a downloader.
 */
package unnamed

import androidx.appcompat.app.AppCompatDelegate

import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.model.AnimeSource

fun isFirstTimeOpenApp() = PreferenceStore["first_time_open_app", true]

/**
 * Writes false, so isFirstTimeOpenApp returns false from then on; its true default applies only
 * before any write.
 */
fun resetFirstTimeOpenApp() = PreferenceStore.set("first_time_open_app", false)

fun getLastUsedApp() = PreferenceStore["last_used_app", 0L]

/**
 * Stores the epoch milliseconds at call time; getLastUsedApp returns 0 until this has run once.
 */
fun updateLastUsedApp() = PreferenceStore.set("last_used_app", System.currentTimeMillis())

fun getNumberLaunchApp() = PreferenceStore["number_launch_app", 0]

/**
 * Takes the whole count, so recording a launch means reading getNumberLaunchApp and writing back
 * the incremented value.
 */
fun setNumberLaunchApp(input: Int) = PreferenceStore.set("number_launch_app", input)

fun setUiMode(mode: Int) = PreferenceStore.set("ui_mode", mode)

/**
 * The default MODE_NIGHT_NO keeps the light theme until setUiMode stores a mode.
 */
fun getUiMode() = PreferenceStore["ui_mode", AppCompatDelegate.MODE_NIGHT_NO]

fun setSourceSearch(sources: List<AnimeSource>) = PreferenceStore.set("source_search", sources)

/**
 * When no list has been stored, the list comes from DefaultSources.
 */
fun getSourceSearch(): List<AnimeSource> = PreferenceStore["source_search", DefaultSources.getDefaultSourceSearch()]

fun setLastSyncId(syncId: String) = PreferenceStore.set("last_sync_id", syncId)

fun setEmailSyncGoogleDrive(email: String) = PreferenceStore.set("email_sync_google_drive", email)

fun getEmailSyncGoogleDrive() = PreferenceStore["email_sync_google_drive", ""]

fun setMatchId(matchId: Boolean) = PreferenceStore.set("match_id", matchId)

fun isMatch() = PreferenceStore["match_id", false]

/**
 * Fixed text, read from neither the store nor setCountry.
 */
val locale: String
    get() = "en-US"

fun setCountry(country: String) = PreferenceStore.set("country", country)

fun getCountry(): String = PreferenceStore["country", ""]

fun setChecked(checked: Boolean) = PreferenceStore.set("checked", checked)

fun getChecked() = PreferenceStore["checked", false]

fun setAnimeSource(animeSource: AnimeSource) = PreferenceStore.set("anime_source", animeSource)

/**
 * THEMOVIEDB is returned until setAnimeSource stores a source.
 */
fun getAnimeSource() = PreferenceStore["anime_source", AnimeSource.THEMOVIEDB]

fun setCacheVersion(version: Int) = PreferenceStore.set("cache_version", version)

fun getCacheVersion() = PreferenceStore["cache_version", 0]

fun setDownloader(downloader: DownloadProvider) = PreferenceStore.set("downloader", downloader)

/**
 * Same lookup as the index operator used elsewhere, with DEFAULT when nothing is stored.
 */
fun getDownloader() = PreferenceStore.get("downloader", DownloadProvider.DEFAULT)

/**
 * Returns false unless the key has been written; nothing in this file writes it.
 */
fun isVip() = PreferenceStore["vip", false]

fun getCurrentPackageVip() = PreferenceStore["current_package_vip", ""]

fun isShowOneTimeOffer() = PreferenceStore["show_one_time_offer", false]

fun setShowOneTimeOffer(show: Boolean) = PreferenceStore.set("show_one_time_offer", show)

fun setSupportBilling(show: Boolean) = PreferenceStore.set("support_billing", show)
