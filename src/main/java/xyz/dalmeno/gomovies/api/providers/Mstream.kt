package xyz.dalmeno.gomovies.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.GET
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.RequestBody
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Mstream {

    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val streamLink = originalLink.resolvedLink
            val label = originalLink.label
            var referer = ""

            val resp = if (originalLink.method == "get") {
                referer = "https://mstream.fun/" + RegexUtils.findGroup(streamLink, "\\/([^\\/]+)\\/?$", 1) + "/"
                api.getPage(referer).execute()
            } else {
                api.postPage(streamLink, RegexUtils.toMediaType(originalLink.requestBody)).execute()
            }

            // A POST request only learns its referer from the final request URL
            if (referer.isEmpty()) {
                val url = resp.raw().request.url.toUrl().toString()
                referer = "https://mstream.fun/" + RegexUtils.findGroup(url, "\\/([^\\/]+)\\/?$", 1) + "/"
            }

            val body = resp.body()!!
            val html = body.string()
            val js = decodeAll(html)
            val mp4 = RegexUtils.findGroup(js, "src.+(http[^'\"]+)", 1)
            if (mp4.isNotEmpty()) {
                emitter.onNext(listOf(LinkPlay(
                    linkOriginal = mp4,
                    label = label,
                    range = "bytes=0-",
                    referer = referer
                )))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onComplete()
    }

    /** Every packed script of the page unpacked, one after another, and a script packed inside one unpacked too. */
    private fun decodeAll(html: String): String {
        val decoded = StringBuilder()
        val matcher = Pattern.compile("eval\\(function\\(p,a,c,k,e,d\\).+").matcher(html)
        while (matcher.find()) {
            var js = matcher.group()
            while (JsUnpacker.detect(js)) {
                js = JsUnpacker(js).unpack()
                decoded.append(js).append('\n')
            }
        }
        return decoded.toString()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        val observeable = Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(originalLink, emitter)
        }

        observeable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list ->
                            callback.onLinksLoaded(list)
                        },
                        { e ->
                            Logger.logException(Exception(e))
                        })
    }

    private var _api: MstreamApi? = null
    val api: MstreamApi get() = synchronized(this){
        if (_api == null){
            val cb = OkHttpClient.Builder()
            cb.addInterceptor(BaseUrlInterceptor("https://mstream.fun"))
            cb.addInterceptor(RefererInterceptor("https://mstream.fun"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            cb.addInterceptor(loggingInterceptor)
            val client = cb.build()
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://mstream.fun")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
            _api = retrofit.create(MstreamApi::class.java)
        }
        _api!!
    }

    interface MstreamApi {

        @GET
        fun getPage(@Url url: String): Call<ResponseBody>

        @POST
        fun postPage(@Url url: String, @Body requestBody: RequestBody): Call<ResponseBody>
    }
}
