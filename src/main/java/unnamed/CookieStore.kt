package unnamed

import android.webkit.CookieManager

/** The cookies the app's web views and the sites share, per site address. */
object CookieStore {
    val instance: CookieStore get() = this

    fun getCookie(url: String): String = CookieManager.getInstance().getCookie(url).orEmpty()

    fun cookieFor(url: String) = getCookie(url)

    fun setCookie(cookie: String, url: String) {
        CookieManager.getInstance().setCookie(url, cookie)
    }

    /** Lets the site's cookies be kept before it is visited. */
    fun prepare(url: String) {
        CookieManager.getInstance().setAcceptCookie(true)
    }
}

typealias CookieHelper = CookieStore
typealias CookieProvider = CookieStore
