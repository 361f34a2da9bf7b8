/*
 * Fetches an embed page, then fetches each of its sources in turn on the same io thread. It keeps
 * the HLS playlist of every source that ended up on the host the code checks for. The list goes to
 * the callback on the main thread. Every request goes through the one client that getApi builds
 * under the object's lock, with its base address taken from AnimeSource.VIDSRC. The source
 * requests run one after another, so the time taken grows with the number of sources.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.Header
import unnamed.HtmlParser
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves a vidsrc embed page (https://vidsrc.me/embed/..) into the HLS streams of its
 * vidsrc.stream sources. Results go to [VidsrcOnLinksLoaded], errors to [VidsrcOnLinkError].
 */
object Vidsrc {

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val baseUrl = AnimeSource.VIDSRC.url
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
                .create(Api::class.java)
        }
        return api
    }

    /**
     * Each div.source of the embed page names a source by its data-hash, served from /src/hash of
     * the page's host. Sources that land on vidsrc.stream hold the playlist in loadSource("..");
     * the other hosts' sources are left out. A failed page reaches the error handler.
     */
    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val response = getApi().fetchPage(originalLink.resolvedLink, originalLink.referer).execute()
        // The address of the final request after any redirects, not the address that was asked
        // for. The sources are fetched from this host, which may differ from resolvedLink's host.
        val pageUrl = response.raw().request.url.toString()
        val baseUrl = RegexUtil.extractBaseUrl(pageUrl)
        // A null body fails the !!. That exception, like any other in this method, reaches the
        // error handler.
        val sources = HtmlParser.parse(response.body()!!.string()).select("div.source")
        val links = ArrayList<LinkPlay>()
        for (source in sources) {
            // Each source is requested with the page's host as Referer. Example: data-hash "ab12"
            // is requested at the page's base followed by "/src/ab12".
            val sourceResponse = getApi().fetchPage(baseUrl + "/src/" + source.attr("data-hash"), baseUrl).execute()
            // As above, this is the address after redirects. The host check below relies on it to
            // tell where the source actually landed.
            val sourceUrl = sourceResponse.raw().request.url.toString()
            // A source without a body reads as empty text, so it yields no link rather than
            // failing the whole load.
            val html = sourceResponse.body()?.string().orEmpty()
            if (sourceUrl.contains("vidsrc.stream")) {
                // The greedy .+ stretches to the last "m3u8" the match can reach after the first
                // "http" that follows loadSource and a quote. An empty result counts as no
                // playlist.
                val streamLink = RegexUtil.findGroup(html, "loadSource[^\"]+\"(http.+m3u8)", 1)
                if (streamLink.isNotEmpty()) {
                    // Uses the source's final address as the referer, not the embed page.
                    links.add(LinkPlay(streamLink, originalLink.label, 720, referer = sourceUrl))
                }
            }
        }
        // Emitted even when no source gave a playlist.
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        val onLinks = VidsrcOnLinksLoaded(callback)
        Observable.create<List<LinkPlay>> { loadLinks(originalLink, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLinks(it) }, { VidsrcOnLinkError(it) })
    }
}
