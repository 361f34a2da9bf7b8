package unnamed

import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

/** Stores the value under this string as key. */
fun <T> String.put(value: T) = PreferenceStore.set(this, value)

/** The film database's language: the app's fixed locale. */
fun getLocale() = locale

/**
 * Reads AppConfig on each call, so it follows the latest remote config.
 */
object DefaultSources {
    /** The sources the search screen offers until the user picks others: the remote config's list. */
    fun getDefaultSourceSearch(): List<AnimeSource> = AppConfig.searchSources
}

/** A loader's links come as lists; these make the list of one link. */
object LinkPlayFactory {
    /**
     * wrap, single and create all give the same read-only list of one link.
     */
    fun wrap(link: LinkPlay): List<LinkPlay> = listOf(link)

    fun single(link: LinkPlay): List<LinkPlay> = listOf(link)

    fun create(link: LinkPlay): List<LinkPlay> = listOf(link)
}
