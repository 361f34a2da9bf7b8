/*
 * Extracts one stream link from a page whose content arrives as quoted hex-escaped characters.
 * fetchLinks downloads the page, rebuilds the text from the escapes and reads the http src of a
 * source tag. parseLinks runs that work on an IO thread and posts the list to the listener on the
 * main thread. getApi creates the shared client on first use. The quality is fixed at 720.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import java.util.regex.Pattern

import okhttp3.logging.HttpLoggingInterceptor

import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClientBuilder
import unnamed.AndroidSchedulers
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.findGroup
import unnamed.RetrofitBuilder
import unnamed.Observable
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Youdbox {
    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            var body = HttpUtils.executeToString(getApi().fetch(link, originalLink.referer))
            // The page is served as a list of "\xNN" hex escaped characters
            Pattern.compile("\"(\\\\x(.{2}))\"").matcher(body).let { matcher ->
                val sb = StringBuilder()
                // Each match is a quoted \xNN token, and group 2 holds the two characters after
                // \x. For example, "\x3c" yields '<'.
                while (matcher.find()) {
                    val code = matcher.group(2)
                    // toInt(16) throws NumberFormatException if the two characters are not hex,
                    // which ends in an empty list via the catch.
                    sb.append(code.toInt(16).toChar())
                }
                // body is replaced wholesale, so text outside the escaped tokens is dropped; a
                // page with no tokens becomes empty and yields no link.
                body = sb.toString()
            }
            // Because .+ is greedy, a line holding several src="http attributes after <source
            // yields the last of them.
            body.trim().findGroup("<source.+src=\"(http[^\"]+)", 1).also { hlsLink ->
                if (hlsLink.isNotEmpty()) {
                    // 720 is set for every link, and the resolved page link serves as the referer.
                    links.add(LinkPlay(hlsLink, label, 720, referer = link))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }


    private lateinit var api: YoudboxApi
    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    @Synchronized
    private fun getApi(): YoudboxApi {
        if (!this::api.isInitialized) {
            api = OkHttpClientBuilder().apply {
                addInterceptor(BaseUrlInterceptor("https://youdbox.net"))
                addInterceptor(RefererInterceptor("https://youdbox.net"))
                addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            }.let {
                RetrofitBuilder()
                        .baseUrl("https://youdbox.net")
                        .addCallAdapterFactory(PlatformExecutor.create())
                        .client(it.build())
                        .build()
            }.create(YoudboxApi::class.java)
        }
        return api
    }

    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(originalLink, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { Logger.log(Exception(it)) })
    }

    interface YoudboxApi {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
