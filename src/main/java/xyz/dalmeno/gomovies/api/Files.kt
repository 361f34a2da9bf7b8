package xyz.dalmeno.gomovies.api

import java.util.concurrent.TimeUnit

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.RefererInterceptor
import unnamed.b72
import unnamed.cx2
import unnamed.findGroup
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

object Files {

    interface FilesApi {
        @rl0
        fun fetch(@cx2 url: String): jh<b72>
    }

    private lateinit var api: FilesApi

    @Synchronized
    private fun getApi(): FilesApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = ms1.a()
            okHttpClientBuilder.a(BaseUrlInterceptor("https://files.im"))
            okHttpClientBuilder.a(RefererInterceptor("https://files.im"))
            val logger = HttpLoggingInterceptor()
            logger.b(HttpLoggingInterceptor.Level.NONE)
            okHttpClientBuilder.a(logger)
            api = p72.b()
                .d("https://files.im")
                .a(q82.d())
                .g(okHttpClientBuilder.b())
                .e()
                .b(FilesApi::class.java)
        }
        return api
    }

    private fun emitLinks(link: String, label: String, subtitle: String, emitter: xr1<List<LinkPlay>>) {
        try {
            val responseBody = getApi().fetch(link).execute().a()!!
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
                        url = url,
                        source = label,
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
        tr1.b<List<LinkPlay>> {
            emitLinks(link, label, subtitle, it)
        }.c(1000, TimeUnit.MICROSECONDS)
            .o(ta2.c())
            .f(o4.a())
            .l(
                { links -> callback.onLinksLoaded(links) },
                { tr -> ExceptionLogger.log(Exception(tr)) })
    }


}
