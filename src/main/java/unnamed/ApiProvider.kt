/*
 * Builds one HTTP client for the source's site and hands it out on demand. getApi sets up a client
 * builder with base-URL, referer and logging interceptors, turns it into an Api, and caches that
 * instance so every later call returns the same one.
 */
package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.http.Body
import unnamed.GET
import retrofit2.http.Header
import retrofit2.http.POST
import unnamed.Url
import xyz.dalmeno.gomovies.model.AnimeSource

object ApiProvider {
    private var cachedApi: Api? = null
    /**
     * Computed once, when the object is first initialised, by running extractBaseUrl on the
     * source's url.
     */
    private val BASE_URL = AnimeSource.REPELIS24.url.extractBaseUrl()

    val baseUrl get() = BASE_URL

    interface Api {
        @GET("")
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): ApiCall<HttpResponseBody>

        @POST("")
        fun postPage(@Url url: String, @Body requestBody: RequestBodyHolder): ApiCall<HttpResponseBody>
    }

    /**
     * Synchronized so two threads calling at the same time cannot both see null and build two
     * clients.
     */
    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            cachedApi = OkHttpClientBuilder().apply {
                this.addInterceptor(BaseUrlInterceptor(baseUrl))
                this.addInterceptor(RefererInterceptor(baseUrl))
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                })
            }.run {
                RetrofitBuilder()
                        .baseUrl(baseUrl)
                        .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                        .client(build())
                        .build().create(Api::class.java)
            }
        }
        return cachedApi!!
    }
}
