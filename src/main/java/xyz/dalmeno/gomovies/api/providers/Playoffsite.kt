/*
 * Turns a playoffsite embed link into one direct video link with two requests. parseLinks runs
 * loadLinks on an IO thread and passes its list to the listener on the main thread. loadLinks
 * fetches the embed page to find a user id and takes the video id from the link itself. It then
 * posts a form to an API URL built from both ids, and the "data" field of the JSON reply is the
 * video URL. Both requests go through one lazily built Api whose client stores cookies in a
 * CookieManager that accepts all of them.
 */
package xyz.dalmeno.gomovies.api.providers

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URLEncoder

import okhttp3.JavaNetCookieJar
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.AndroidSchedulers
import unnamed.Body
import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.POST
import unnamed.RegexUtil
import unnamed.RequestBody
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Playoffsite.kt
 * playoffsite provider
 */
object Playoffsite {

    /**
     * Cached client: getApi fills it on first use, and setting it to null makes the next getApi
     * build a new one.
     */
    @JvmField
    var api: Api? = null

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val okBuilder = OkHttpClient.Builder()
            val cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okBuilder.addInterceptor(logging)
            api = Retrofit.Builder().baseUrl("https://play.playoffsite.xyz")
                .addCallAdapterFactory(PlatformExecutor.defaultExecutor())
                .client(okBuilder.cookieJar(JavaNetCookieJar(cookieManager)).build())
                .build().create(Api::class.java)
        }
        return api!!;
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        // Errors that escape loadLinks are only logged, and the listener then gets no call.
        Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(
                originalLink,
                emitter
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { throwable ->
                Logger.logException(
                    Exception(
                        throwable
                    )
                )
            })
    }

    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val linkPlays = mutableListOf<LinkPlay>()
        // the embed page holds the user id, the link's long path segment is the video id
        try {
            val embedHTML =
                getApi().fetchPage(originalLink.resolvedLink, originalLink.referer).execute()
                    .body()!!.string()

            // For example, a page containing idUser = "abc" gives abc, because group 1 is the text
            // inside the first pair of quotes after idUser.
            val userId = RegexUtil.findGroup(embedHTML, "idUser[^\"]+\"([^\"]+)", 1)
            // This is the first run of 15 or more characters with no dot or slash, so short
            // segments such as host labels are skipped.
            val videoId = RegexUtil.findFirstMatch(originalLink.resolvedLink, "[^\\.\\/]{15,}")
            if (userId.isNotEmpty() && videoId.isNotEmpty()) {
                val apiLink = "https://api-sing.playoffsite.xyz/apiv2/$userId/$videoId"
                val resp = getApi().postForm(
                    apiLink,
                    RegexUtil.toRequestBody(
                        "referrer=${
                            URLEncoder.encode(
                                RegexUtil.extractBaseUrl(originalLink.referer),
                                "UTF-8"
                            )
                        }&typeend=png"
                    ),
                    "${RegexUtil.extractBaseUrl(originalLink.referer)}/",
                    RegexUtil.extractBaseUrl(originalLink.referer)
                ).execute().body()!!.string()
                // A reply that is not JSON, or that has no data key, throws here and leaves the
                // list empty.
                val json = JSONObject(resp)
                Logger.log("Playoffsite", json.toString())
                val videoUrl = json.getString("data")
                if (videoUrl.isNotEmpty()) {
                    // Quality is set to 720 whatever the reply holds.
                    linkPlays.add(LinkPlay(videoUrl, originalLink.label, referer = originalLink.referer, quality = 720))
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // This is reached on success and after every caught failure, so the listener gets a list,
        // which is empty when a step failed.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }


    interface Api {

        @GET
        fun fetchPage(
            @Url url: String, @Header("Referer") referer: String
        ): Call<ResponseBody>

        @Headers("content-type: application/x-www-form-urlencoded; charset=UTF-8")
        @POST
        fun postForm(
            @Url url: String, @Body body: RequestBody, @Header("Referer") referer: String?,
            @Header("Origin") origin: String
        ): Call<ResponseBody>

    }

}
