/*
 * Turns an embed link of the form host/v/id into playable LinkPlay entries. It reads the embed
 * page for a user id, posts to the source endpoint, and converts the returned JSON into one entry
 * per file, each with its quality and an optional caption url. A single lazily built Api serves
 * all requests, and its base url is the config value read when the object is first used. The host
 * that the source request ends on is written back to config, so later reads of domain return it.
 * parseLink runs the blocking work off the main thread and hands the results to the listener on
 * the main thread.
 */
package xyz.dalmeno.gomovies.api.fembed

import java.util.concurrent.TimeUnit

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.FormUrlEncoded
import unnamed.Field
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.PlatformExecutor
import unnamed.POST
import unnamed.Path
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.RegexUtils
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

object Fembed {

    /**
     * Filled on the first read of api and reused after that; it is only touched inside the
     * synchronized getter.
     */
    private var cachedApi: Api? = null

    /**
     * Read anew on each access, so it reflects the latest setDomain value; the fallback applies
     * when the config key holds no value.
     */
    val domain: String
        get() = RegexUtils.extractBaseUrl(AppConfig.getStringOrDefault("fembed_domain_data", "https://vanfem.com"))


    /**
     * Evaluated once when the object is initialized. Later setDomain calls change domain but not
     * this value, the cached Api, or the prefix used for relative file paths and caption urls.
     */
    val baseUrl: String = domain

    interface Api {
        @GET
        fun fetchUrl(
            @Url url: String,
            @Header("Referer") referer: String
        ): ApiCall<ResponseBody>

        /**
         * The form fields r and d are sent as given; fetchLinks passes an empty r and a fixed d.
         */
        @POST("/api/source/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        @FormUrlEncoded
        fun fetchSource(
            @Path("id") id: String,
            @Field("r") r: String,
            @Field("d") d: String,
            @Header("Referer") referer: String
        ): ApiCall<ResponseBody>
    }

    val api: Api
        /**
         * Synchronized so that two threads using the object for the first time cannot both build a
         * client and overwrite each other's instance.
         */
        @Synchronized get() {
            if (cachedApi == null) {
                val logging = HttpLoggingInterceptor()
                // Level NONE makes this interceptor pass requests through without logging
                // anything.
                logging.level = HttpLoggingInterceptor.Level.NONE
                val client = OkHttpClientBuilder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(logging)
                    .build()

                val retrofitFembed = RetrofitBuilder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(client)
                    .build()

                cachedApi = retrofitFembed.create(Api::class.java)
            }
            return cachedApi!!
        }

    private fun fetchLinks(linkEmbed: String, name: String, sub: String, emitter: LinkEmitter<List<LinkPlay>>) {
        val list = mutableListOf<LinkPlay>()
        try {
            val videoId = RegexUtils.extractGroup(linkEmbed, "https?:\\/\\/([^\\/]+)\\/v\\/([^\\/?#]+)", 2)
            if (videoId.isNotEmpty()) {
                val api = api
                val userIdRegex = "USER_ID = '([^']+)"

                // The embed link also serves as its own Referer.
                val responseUserId = api.fetchUrl(linkEmbed, linkEmbed).execute()
                val doc = responseUserId.body()!!.string()
                // Falls back to "" when the page has no USER_ID. The source call still runs, but
                // any caption url then has an empty user segment.
                val userId: String = RegexUtils.findGroup(doc, userIdRegex, 1, "")
                val callApi = api.fetchSource(videoId, "", "feurl.com", linkEmbed).execute()
                // Taken from the request that produced the response, so after a redirect this is
                // the final host rather than baseUrl.
                val baseUrl = RegexUtils.extractBaseUrl(callApi.raw().request.url.toUrl().toString())
                Logger.log("FEMBED", baseUrl)
                // Remember the domain the source request finally resolved to
                setDomain(baseUrl)

                // A missing body throws here, and the exception lands in the catch below.
                val body = callApi.body()!!
                val jsonObject = JSONObject(body.string())
                var subtitle = sub

                val subtitleUrl: String = buildSubtitleUrl(jsonObject, userId)
                if (subtitleUrl.isNotEmpty()) {
                    subtitle = subtitleUrl
                }

                val links = jsonObject.getJSONArray("data")
                for (i in 0 until links.length()) {
                    val dataObject = links.getJSONObject(i)
                    var link = dataObject.getString("file")
                    if (link.startsWith("http").not()) {
                        // Relative file paths are resolved against the base url read at startup
                        link = "${this.baseUrl}$link"
                    }
                    val label = dataObject.getString("label")
                    // "720p" becomes 720. A label with any other non-digit character throws, which
                    // ends the loop and leaves only the earlier entries in the list.
                    val quality = label.replace("p", "").toInt()
                    val linkPlay =
                        LinkPlay(link, name, quality = quality, subtitle = subtitle)
                    list.add(linkPlay)
                }
            }
        } catch (e: Exception) {
            // Errors are only logged; the list built so far, which may be empty or partial, is
            // still emitted below.
            Logger.logException(e)
        }

        emitter.onNext(list)
        emitter.onComplete()
    }

    fun setDomain(url: String) = AppConfig.setString("fembed_domain_data", url)

    fun buildSubtitleUrl(
        jsonObject: JSONObject,
        userId: String,
    ): String {
        try {
            // Only the first caption is used. A missing captions array or key returns "", and the
            // caller then keeps the passed-in subtitle.
            val caption = jsonObject.getJSONArray("captions").getJSONObject(0)
            val id = caption.getString("id")
            val hash = caption.getString("hash")
            val extension = caption.getString("extension")
            // For example, hash h1, id 7 and extension vtt give
            // baseUrl/asset/userdata/<userId>/caption/h1/7.vtt, using the startup baseUrl rather
            // than the resolved host.
            return "$baseUrl/asset/userdata/$userId/caption/$hash/$id.$extension"

        } catch (e: Exception) {
        }
        return ""
    }

    fun parseLink(linkEmbed: String, label: String, sub: String, callback: LinkPlayListener) {
        val observable = Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(linkEmbed, label, sub, emitter)
        }
        // The result is held back one second before it reaches the listener; fetchLinks runs on
        // the io scheduler, and the callback runs on the main thread.
        observable
            .delay(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinksLoaded(links)
            }, {
                // fetchLinks catches its own errors, so this path sees only failures outside it,
                // and the listener is not called then.
                Logger.logException(Exception(it))
            })
    }
}
