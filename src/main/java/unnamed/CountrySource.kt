/*
 * Asks the root path of ipwho.is for the caller's location. The Retrofit service is created once,
 * lazily, and api() hands it out. Gson parses the answer into a JsonObject.
 */
package unnamed

import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** ipwho.is: the caller's location, its country code under "country_code". */
object CountrySource {
    const val baseUrl = "https://ipwho.is"

    interface Api {
        @GET("/")
        fun fetch(): Observable<JsonObject>
    }

    private val api: Api by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor(BaseUrlInterceptor(baseUrl))
            .build()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(PlatformExecutor.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(Api::class.java)
    }

    /**
     * Returns the shared service; the first call builds it.
     */
    fun api(): Api = api
}
