/*
 * Declares the collections service and builds its client. Collections come back as an RxJava
 * Observable, with Gson parsing the JSON into a MovieCollection list. Each call to instance()
 * builds a fresh Retrofit client.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * The app's collections service: the curated film-database collections and lists it shows. Its
 * address is the remote config's "collection_api".
 */
interface CollectionApi {

    /**
     * The app id is sent as the "app_id" query parameter of the relative path "collections".
     */
    @GET("collections")
    fun getCollections(@Query("app_id") appId: String): Observable<List<MovieCollection>>

    companion object {
        fun instance(): CollectionApi = Retrofit.Builder()
            .baseUrl(AppConfig.getStringOrDefault("collection_api", "https://api.example/").trimEnd('/') + "/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().build())
            .build()
            .create(CollectionApi::class.java)
    }
}
