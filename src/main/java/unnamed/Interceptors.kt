package unnamed

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import xyz.dalmeno.gomovies.utils.AppConfig
import java.util.Locale

/**
 * Sends a site's requests where the remote config says the site now lives, and gives them a
 * browser User-Agent. The config key is the site's host name in lower case ("dood" for
 * https://dood.so), as AnimeSource keys its base URLs; its value is the base URL to use instead.
 */
class BaseUrlInterceptor(private val baseUrl: String, private val userAgent: String = HeaderGenerator.generate(false)) : Interceptor {

    constructor(baseUrl: String, mobile: Boolean) : this(baseUrl, HeaderGenerator.generate(mobile))

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Only requests to the built-in host are moved, and other hosts pass unchanged. An
        // unparsable baseUrl gives a null host and matches nothing.
        if (request.url.host == baseUrl.toHttpUrlOrNull()?.host) {
            request = request.newBuilder().url(configuredUrl(request.url, baseUrl)).build()
        }
        // A User-Agent set by the caller wins over the generated one.
        if (request.header("User-Agent") == null) {
            request = request.newBuilder().header("User-Agent", userAgent).build()
        }
        return chain.proceed(request)
    }
}

/**
 * [url] at the base URL the remote config gives for [site] (keyed by its host name, as in
 * BaseUrlInterceptor), or [url] itself when the config gives none.
 */
fun configuredUrl(url: HttpUrl, site: String = "${url.scheme}://${url.host}/"): HttpUrl {
    // A missing key, or a value that does not parse as an HTTP URL, returns url unchanged.
    val target = AppConfig.getString((site.trimEnd('/') + "/").extractHostName().lowercase(Locale.ROOT)).toHttpUrlOrNull()
        ?: return url
    return url.newBuilder().scheme(target.scheme).host(target.host).port(target.port)
        .encodedPath(target.encodedPath.trimEnd('/') + url.encodedPath).build()
}

/** Gives a site's requests its address as Referer and Origin when the caller set none. */
class RefererInterceptor(private val baseUrl: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // When extractBaseUrl gives nothing, baseUrl without trailing slashes is used instead.
        val origin = baseUrl.extractBaseUrl().ifEmpty { baseUrl.trimEnd('/') }
        val builder = chain.request().newBuilder()
        // Empty headers count as unset. Referer gets a trailing slash and Origin gets none.
        if (chain.request().header("Referer").isNullOrEmpty()) builder.header("Referer", "$origin/")
        if (chain.request().header("Origin").isNullOrEmpty()) builder.header("Origin", origin)
        return chain.proceed(builder.build())
    }
}
