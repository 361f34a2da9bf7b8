package xyz.dalmeno.gomovies.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import org.json.JSONArray

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.LinkPlayListener
import unnamed.RefererInterceptor
import unnamed.b72
import unnamed.cx2
import unnamed.findFirstMatch
import unnamed.findMatch
import unnamed.jh
import unnamed.ms1
import unnamed.o4
import unnamed.p72
import unnamed.q82
import unnamed.rl0
import unnamed.ta2
import unnamed.tr1
import unnamed.xr1

import xyz.dalmeno.gomovies.model.LinkPlay

object EfekStream {

    interface StreamApi {
        @rl0
        fun fetch(@cx2 url: String): jh<b72>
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
                .addCallAdapterFactory(q82.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(StreamApi::class.java)
        }
        return api
    }

    private fun emitLinks(link: String, label: String, subtitle: String, emitter: xr1<List<LinkPlay>>) {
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
        tr1.create<List<LinkPlay>> {
            emitLinks(link, label, subtitle, it)
        }.subscribeOn(ta2.io())
            .observeOn(o4.mainThread())
            .subscribe(
                { links -> callback.onLinksLoaded(links) },
                { tr -> ExceptionLogger.log(Exception(tr)) })
    }


}
