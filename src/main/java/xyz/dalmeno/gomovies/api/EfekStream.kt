package xyz.dalmeno.gomovies.api

import okhttp3.logging.HttpLoggingInterceptor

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
            val okHttpClientBuilder = ms1.a()
            okHttpClientBuilder.a(BaseUrlInterceptor("https://efek.stream"))
            okHttpClientBuilder.a(RefererInterceptor("https://efek.stream"))
            val logger = HttpLoggingInterceptor()
            logger.b(HttpLoggingInterceptor.Level.NONE)
            okHttpClientBuilder.a(logger)
            api = p72.b()
                .d("https://efek.stream")
                .a(q82.d())
                .g(okHttpClientBuilder.b())
                .e()
                .b(StreamApi::class.java)
        }
        return api
    }

    private fun emitLinks(link: String, label: String, subtitle: String, emitter: xr1<List<LinkPlay>>) {
        try {
            val responseBody = getApi().fetch(link).execute().a()!!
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
                    url = url,
                    quality = qualityNumber,
                    source = label,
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
        tr1.b<List<LinkPlay>> {
            emitLinks(link, label, subtitle, it)
        }.o(ta2.c())
            .f(o4.a())
            .l(
                { links -> callback.onLinksLoaded(links) },
                { tr -> ExceptionLogger.log(Exception(tr)) })
    }


}
