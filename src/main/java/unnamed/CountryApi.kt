/*
 * Fetches the caller's IP and country from the root path of api.myip.com. Gson turns the answer
 * into a JsonObject, and callers read the country code from "cc".
 */
package unnamed

import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** api.myip.com: the caller's IP address and country, its code under "cc". */
interface CountryApi {
    @GET("/")
    fun fetchCountry(): Observable<JsonObject>

    companion object {
        const val baseUrl = "https://api.myip.com"

        // Kotlin's default lazy builds the client once, on first access and under a lock, so every
        // caller shares it.
        val instance: CountryApi by lazy {
            val client = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor(baseUrl))
                .build()
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(CountryApi::class.java)
        }
    }
}
