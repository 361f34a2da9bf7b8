package unnamed

import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * The link service that lists a title's links by name, season and episode; its address is the
 * remote config's "link_api".
 */
object LinkClient {
    interface Api {
        @GET
        fun fetch(@Url url: String): ApiCall<JSONObject>
    }

    /**
     * This is read from the config on every access, so a changed value applies to the next URL
     * built.
     */
    val baseUrl: String get() = AppConfig.getStringOrDefault("link_api", "https://api.example/links")

    private val api: Api by lazy {
        // Retrofit needs a base URL even though fetch takes @Url. An absolute @Url replaces it.
        Retrofit.Builder()
            .baseUrl("https://api.example/")
            .addConverterFactory(JsonConverterFactory.create())
            .client(OkHttpClient.Builder().build())
            .build()
            .create(Api::class.java)
    }

    fun get(): Api = api
}
