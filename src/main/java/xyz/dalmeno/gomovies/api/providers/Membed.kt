/*
 * Holds one Retrofit client for the membed host. It is built on the first getApi call and reused
 * after that. Its single endpoint fetches an absolute URL with a Referer header passed on each
 * call. The object only builds the client and sends no requests of its own.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Url

/**
 * The membed client: Fstream365 fetches its HLS master playlists through it.
 */
object Membed {

    /**
     * Null until the first getApi call, and written only inside the synchronized getApi.
     */
    private var api: Api? = null

    interface Api {
        @GET
        fun getWithReferer(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }

    /**
     * The null check and the assignment happen under the same lock, so concurrent first calls
     * still build a single client.
     */
    @Synchronized
    fun getApi(): Api {
        // create the retrofit client once
        if (api != null) return api!!

        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(BaseUrlInterceptor("https://membed.net"))
        httpClient.addInterceptor(RefererInterceptor("https://membed.net"))

        val logger = HttpLoggingInterceptor()
        logger.level = HttpLoggingInterceptor.Level.NONE
        httpClient.addInterceptor(logger)

        val retrofit = Retrofit.Builder()
            .baseUrl("https://membed.net")
            .addCallAdapterFactory(PlatformExecutor.create())
            .client(httpClient.build())
            .build()
        api = retrofit.create(Api::class.java)
        return api!!
    }
}
