package unnamed

import android.webkit.CookieManager

/** The cookies the app's web views and the sites share, per site address. */
object CookieStore {
    val instance: CookieStore get() = this

    /**
     * CookieManager gives null when the address has no cookies; that becomes "".
     */
    fun getCookie(url: String): String = CookieManager.getInstance().getCookie(url).orEmpty()

    fun cookieFor(url: String) = getCookie(url)

    /** Keeps each cookie of [cookie], a header's "a=1; b=2" list; empty entries are skipped. */
    fun setCookie(cookie: String, url: String) {
        // Each pair is set on its own, because setCookie takes one cookie per call.
        cookie.split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { CookieManager.getInstance().setCookie(url, it) }
    }

    /** Lets the site's cookies be kept before it is visited. */
    fun prepare(url: String) {
        // This applies to all sites; url is not used.
        CookieManager.getInstance().setAcceptCookie(true)
    }
}

typealias CookieHelper = CookieStore
typealias CookieProvider = CookieStore
