/*
 * Resolves a page into direct file links. loadLinks fetches the page by GET or POST and pulls the
 * sources array out of its script text. It quotes the file and label keys to make valid JSON, then
 * keeps every file URL that does not contain "fly-up". getApi lazily builds one shared client, and
 * parseLinks runs loadLinks inside an Observable whose list goes to the listener.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.RequestBodyHolder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Clipwatching {

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>

        @POST
        fun postPage(@Url url: String, @Body requestBody: RequestBodyHolder): ApiCall<HttpResponseBody>
    }

    /**
     * The first call creates the client under the lock; afterwards the stored instance is
     * returned.
     */
    @Synchronized
    fun getApi(): Api {
        if (!Clipwatching::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            val baseUrl = "https://clipwatching.com"
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return Clipwatching.api
    }

    private fun loadLinks(
        originalLink: LinkPlay,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            // Any method other than "get" is sent as a POST carrying the converted requestBody.
            val fetchPage = when (originalLink.method) {
                "get" -> {
                    getApi().fetchPage(link).execute()
                }
                else -> {
                    val requestBody = RegexUtil.toRequestBody(originalLink.requestBody)
                    getApi().postPage(link, requestBody).execute()
                }
            }
            val body = fetchPage.body()!!
            val htmlText = body.string()
            // Needs "sources: [" on a single line, because "." stops at line breaks, and the
            // greedy .+ runs to the last "]" on that line. For example,
            // [{file:"a.mp4",label:"720p"}] becomes [{"file":"a.mp4","label":"720p"}].
            val sourcesMap = RegexUtil.findGroup(htmlText, "sources: (\\[.+\\])", 1, "")
                .replace("file:", "\"file\":")
                .replace("label:", "\"label\":")
            val sourcesArray = JSONArray(sourcesMap)
            val result = ArrayList<LinkPlay>()
            for (i in 0 until sourcesArray.length()) {
                val sourceItem = sourcesArray.getJSONObject(i)
                val linkPlayUrl = sourceItem.getString("file")
                // The match ignores case, so URLs with fly-up in any casing are dropped.
                if (!linkPlayUrl.lowercase().contains("fly-up")) {
                    // No quality argument is passed; the page URL goes along as the referer.
                    result.add(LinkPlay(linkPlayUrl, label, referer = link))
                }
            }
            // Emitted even when empty; a parse or fetch error skips it, and only completion
            // follows.
            emitter.onNext(result)
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(
        originalLink: LinkPlay,
        callback: LinkPlayListener
    ) {
        Observable.create<List<LinkPlay>> {
            loadLinks(originalLink, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.log(Exception(it))
            })
    }

}
