/*
 * Extracts direct video files from a page that embeds a "sources:" JSON array. getApi lazily
 * builds one shared client under a lock. parseVideos runs fetchVideos on the io scheduler and
 * passes the result to the listener on the main thread. fetchVideos parses the array, finds a .srt
 * subtitle URL and builds one LinkPlay per source with a numeric quality and the page as referer.
 * The list is emitted only if every step succeeds; otherwise the stream just completes.
 */
package xyz.dalmeno.gomovies.api

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Muvix {
    private var api: Api? = null

    /**
     * Synchronized so concurrent first calls create a single client.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://muvix.us"))
            builder.addInterceptor(RefererInterceptor("https://muvix.us"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)

            api = Retrofit.Builder()
                    .baseUrl("https://muvix.us")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api!!

    }

    fun parseVideos(link: String, label: String, callback: LinkPlayListener) {
        // If fetchVideos fails, it only completes, so the listener is not called.
        Observable.create<List<LinkPlay>>() { emitter -> fetchVideos(link, label, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            callback.onLinksLoaded(it)
                        },
                        {
                            Logger.logException(Exception(it))
                        }
                )
    }

    private fun fetchVideos(link: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // This is a blocking call; a missing body throws and is logged by the catch.
            val page = getApi().getPage(link).execute().body()!!
            val data = page.string()
            // Without DOTALL the array must sit on one line, and the greedy .+ runs to the last
            // "}]" on that line. An empty result makes JSONArray throw, so nothing is emitted.
            val sources = RegexUtil.findGroup(data, "sources: (\\[\\{.+\\}\\])", 1, "")
            val jsonSources = JSONArray(sources)
            // One subtitle URL is shared by every source on the page.
            val subtitle = RegexUtil.findMatch(data, "https?[^\"]+\\.srt")
            val result = mutableListOf<LinkPlay>()
            for (i in 0 until jsonSources.length()) {
                val source = jsonSources.getJSONObject(i)
                val file = source.getString("file")
                val quality = source.getString("label")
                // Pulls digits from the label, so "1080p" gives 1080, with "720" passed as the
                // default argument.
                val res = RegexUtil.findFirstMatch(quality, "\\d+", "720").toInt()
                // The range "bytes=0-" asks for the whole file from its first byte.
                result.add(LinkPlay(file, label, res, referer = link, subtitle = subtitle, range = "bytes=0-"))
            }
            // Emitted once after the loop, so a source missing "file" or "label" aborts the whole
            // list.
            emitter.onNext(result)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Always reached, so the stream terminates after at most one list.
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun getPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
