/*
 * Turns a player page link into a single stream link. It extracts the video id from the /view/
 * path, asks the player's list endpoint for that id and takes the link field of the JSON reply.
 * parseLinks runs this on an IO thread and delivers the list on the main thread, while getApi
 * builds the shared client once.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClientBuilder
import unnamed.AndroidSchedulers
import unnamed.Path
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.findGroup
import unnamed.RetrofitBuilder
import unnamed.Observable
import unnamed.Schedulers

import xyz.dalmeno.gomovies.model.LinkPlay

object Voxzer {
    private fun fetchLinks(link: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            // Example: a link ending in /view/abc123?x=1 gives the id abc123, since the group
            // stops at '/' or '?'.
            val id = link.findGroup("\\/view\\/([^\\/\\?]+)", 1)
            // The original page link doubles as the Referer for the list request.
            val body = HttpUtils.executeToString(getApi().fetch(id, link))
            // getString throws when the reply has no link field, and the catch turns that into an
            // empty list.
            val videoUrl = JSONObject(body).getString("link")
            if (videoUrl.isNotEmpty()) {
                // 1080 is set for every link, because nothing in the reply gives a quality.
                links.add(LinkPlay(videoUrl, label, 1080, referer = link))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }


    private lateinit var api: VoxzerApi
    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    @Synchronized
    private fun getApi(): VoxzerApi {
        if (!this::api.isInitialized) {
            api = OkHttpClientBuilder().apply {
                addInterceptor(BaseUrlInterceptor("https://player.voxzer.org"))
                addInterceptor(RefererInterceptor("https://player.voxzer.org"))
                addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            }.let {
                RetrofitBuilder()
                        .baseUrl("https://player.voxzer.org")
                        .addCallAdapterFactory(PlatformExecutor.create())
                        .client(it.build())
                        .build()
            }.create(VoxzerApi::class.java)
        }
        return api
    }

    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { Logger.log(Exception(it)) })
    }

    interface VoxzerApi {
        /**
         * Marks the request with the x-requested-with header, and the id fills the {id} segment of
         * /list/{id}.
         */
        @Headers("x-requested-with: XMLHttpRequest")
        @GET("/list/{id}")
        fun fetch(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
