package xyz.dalmeno.gomovies.api

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Url

import org.json.JSONArray

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.RefererInterceptor
import unnamed.findGroup
import unnamed.findMatch

import xyz.dalmeno.gomovies.model.LinkPlay

object Files {

    interface FilesApi {
        @GET
        fun fetch(@Url url: String): Call<ResponseBody>
    }

    private lateinit var api: FilesApi

    @Synchronized
    private fun getApi(): FilesApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(BaseUrlInterceptor("https://files.im"))
            okHttpClientBuilder.addInterceptor(RefererInterceptor("https://files.im"))
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logger)
            api = Retrofit.Builder()
                .baseUrl("https://files.im")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(FilesApi::class.java)
        }
        return api
    }

    private fun emitLinks(link: String, label: String, subtitle: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val responseBody = getApi().fetch(link).execute().body()!!
            val regex = responseBody.string().findMatch("eval\\(function.+")

            // The sources are hidden inside a packed eval script
            if (regex.isNotEmpty()) {
                val unpacked = JsUnpacker(regex).unpack()
                val sources = unpacked.findGroup("sources:(\\[.+\\])", 1, "")
                val array = JSONArray(sources)
                val links = mutableListOf<LinkPlay>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val url = item.getString("file")

                    val linkPlay = LinkPlay(
                        linkOriginal = url,
                        label = label,
                        subtitle = subtitle,
                        referer = link
                    )

                    links.add(linkPlay)
                }
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            ExceptionLogger.log(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, subtitle: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> {
            emitLinks(link, label, subtitle, it)
        }.delay(1000, TimeUnit.MICROSECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links -> callback.onLinksLoaded(links) },
                { tr -> ExceptionLogger.log(Exception(tr)) })
    }


}
