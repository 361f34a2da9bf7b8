package xyz.dalmeno.gomovies.api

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
import unnamed.LinkPlayListener
import unnamed.RefererInterceptor
import unnamed.findFirstMatch
import unnamed.findMatch

import xyz.dalmeno.gomovies.model.LinkPlay

object EfekStream {

    interface StreamApi {
        @GET
        fun fetch(@Url url: String): Call<ResponseBody>
    }

    private lateinit var api: StreamApi

    @Synchronized
    private fun getApi(): StreamApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(BaseUrlInterceptor("https://efek.stream"))
            okHttpClientBuilder.addInterceptor(RefererInterceptor("https://efek.stream"))
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logger)
            api = Retrofit.Builder()
                .baseUrl("https://efek.stream")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(StreamApi::class.java)
        }
        return api
    }

    private fun emitLinks(link: String, label: String, subtitle: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val responseBody = getApi().fetch(link).execute().body()!!
            val string = responseBody.string()


            // The page embeds the sources as a JSON-like array of objects
            val regex = string.findMatch("""\[\{.+\}\]""")
            val array = JSONArray(
                regex
            )
            val links = mutableListOf<LinkPlay>()


            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val url = item.getString("file")
                val quality = item.getString("label")
                val qualityNumber = quality.findFirstMatch("\\d+", "360").toInt()

                val linkPlay = LinkPlay(
                    linkOriginal = url,
                    quality = qualityNumber,
                    label = label,
                    subtitle = subtitle,
                    referer = link
                )
                links.add(linkPlay)
            }
            emitter.onNext(links)

        } catch (e: Exception) {
            ExceptionLogger.log(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, subtitle: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> {
            emitLinks(link, label, subtitle, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links -> callback.onLinksLoaded(links) },
                { tr -> ExceptionLogger.log(Exception(tr)) })
    }


}
