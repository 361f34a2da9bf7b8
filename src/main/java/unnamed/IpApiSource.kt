/*
 * Fetches the caller's location as JSON and pulls out its country code for CountryCodeSource
 * callers. The api is built lazily on first use and is held in the companion, so all instances
 * share one client. Requests go through BaseUrlInterceptor, which can move them to a base URL from
 * the remote config and adds a User-Agent when none is set.
 */
package unnamed

import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** ipapi.co: the caller's location, its country code under "country_code". */
class IpApiSource : CountryCodeSource {

    interface Api {
        @GET("/json/")
        fun fetchLocation(): Observable<JsonObject>
    }

    override fun requestJson(): Observable<JsonObject> {
        return api.fetchLocation()
    }

    override fun extractString(obj: JsonObject): String {
        // A missing key gives "", and so does an explicit JSON null, on which Gson's asString
        // would throw.
        return if (obj.has("country_code") && !obj["country_code"].isJsonNull) {
            obj["country_code"].asString
        } else ""
    }

    companion object {
        const val baseUrl = "https://ipapi.co"

        val api: Api by lazy {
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
    }
}
