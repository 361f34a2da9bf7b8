package unnamed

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
        val site = baseUrl.toHttpUrlOrNull()
        val configured = site?.let { AppConfig.getString((baseUrl.trimEnd('/') + "/").extractHostName().lowercase(Locale.ROOT)) }.orEmpty()
        val target = configured.toHttpUrlOrNull()
        if (site != null && target != null && request.url.host == site.host) {
            val path = target.encodedPath.trimEnd('/') + request.url.encodedPath
            val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port)
                .encodedPath(path).build()
            request = request.newBuilder().url(url).build()
        }
        if (request.header("User-Agent") == null) {
            request = request.newBuilder().header("User-Agent", userAgent).build()
        }
        return chain.proceed(request)
    }
}

/** Gives a site's requests its address as Referer and Origin when the caller set none. */
class RefererInterceptor(private val baseUrl: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val origin = baseUrl.extractBaseUrl().ifEmpty { baseUrl.trimEnd('/') }
        val builder = chain.request().newBuilder()
        if (chain.request().header("Referer").isNullOrEmpty()) builder.header("Referer", "$origin/")
        if (chain.request().header("Origin").isNullOrEmpty()) builder.header("Origin", origin)
        return chain.proceed(builder.build())
    }
}
