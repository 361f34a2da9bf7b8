package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import java.util.concurrent.TimeUnit
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.PackerUnpacker
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.RequestBodyHolder
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Mixdrop {

    fun emitLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        try {
            val fullLink = originalLink.resolvedLink
            val label = originalLink.label
            val isGet = originalLink.method == "get"

            // File pages are fetched through their embed path
            var resp = if (isGet) {
                getApi().fetchEmbedPage(fullLink.replace("/f/", "/e/")).execute()
            } else {
                getApi().postEmbedPage(fullLink, RegexUtils.toRequestBody(originalLink.requestBody)).execute()
            }

            var realLink = resp.raw().request.url.toUrl().toString()
            if (realLink.contains("/f/")) {
                resp.body()?.close()
                resp = getApi().fetchEmbedPage(realLink.replace("/f/", "/e/")).execute()
            }

            val html = resp.body()!!.string()
            val firstMatch = RegexUtils.findFirstMatch(html, "eval\\(.+")
            if (firstMatch.isNotEmpty()) {
                val unpacker = PackerUnpacker(firstMatch)
                val unpacked = unpacker.unpack()
                if (unpacked.isNotEmpty()) {
                    var url = RegexUtils.findGroup(unpacked, "wurl=\\\"([^\\\"]+)", 1, "")
                    if (url.startsWith("//")) {
                        url = "https:$url"
                    }

                    if (url.isNotEmpty()) {
                        val result = listOf(
                            LinkPlay(
                                linkOriginal = url,
                                label = label,
                                referer = realLink
                            )
                        )
                        emitter.onNext(result)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onComplete()
    }

    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(originalLink, emitter) }
            .delay(2000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinksLoaded(links)
            }, {
                Logger.logException(Exception(it))
            })
    }

    private lateinit var api: MixdropApi

    @Synchronized
    fun getApi(): MixdropApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor("https://mixdrop.co"))
                .addInterceptor(RefererInterceptor("https://mixdrop.co"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl("https://mixdrop.co")
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(MixdropApi::class.java)
        }
        return api
    }

    interface MixdropApi {
        @GET
        fun fetchEmbedPage(@Url url: String): ApiCall<HttpResponseBody>

        @POST
        fun postEmbedPage(@Url url: String, @Body body: RequestBodyHolder): ApiCall<HttpResponseBody>
    }
}
