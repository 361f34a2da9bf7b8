package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/** The SERIES9 site's pages (its search goes through [Series9SearchApi]'s suggest). */
object Series9Api {

    /**
     * Returns the object itself, for callers that ask for an instance.
     */
    val instance: Series9Api get() = this

    /**
     * Read once when the object initializes, so a later change to the source's URL doesn't reach
     * this client.
     */
    val baseUrl: String = AnimeSource.SERIES9.url

    /** Built once, on first use. */
    val service: Service by lazy {
        val okHttp = OkHttpClient.Builder().apply {
            addInterceptor(BaseUrlInterceptor(baseUrl))
            addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            addInterceptor(loggingInterceptor)
        }.build()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .build().create(Service::class.java)
    }

    /**
     * The Referer defaults to the base URL plus "/".
     */
    interface Service {
        /** A title's page, or an episode's player page. */
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String = "$baseUrl/"): ApiCall<ResponseBody>
    }
}
