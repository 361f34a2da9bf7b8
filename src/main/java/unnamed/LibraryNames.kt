package unnamed

import io.reactivex.android.schedulers.AndroidSchedulers as RxAndroidSchedulers
import io.reactivex.schedulers.Schedulers as RxSchedulers
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/*
 * Library classes as the sources import them, from this package: each name stands for the
 * library's own class.
 */

// RxJava 2
typealias Observable<T> = io.reactivex.Observable<T>
/**
 * ObservableEmitter and LinkEmitter are the same type, so values pass between them freely.
 */
typealias ObservableEmitter<T> = io.reactivex.ObservableEmitter<T>
typealias LinkEmitter<T> = io.reactivex.ObservableEmitter<T>
typealias Emitter<T> = io.reactivex.Emitter<T>
typealias Consumer<T> = io.reactivex.functions.Consumer<T>
/**
 * The imports are renamed to Rx* names so these aliases can reuse the library names without
 * clashing.
 */
typealias Schedulers = RxSchedulers
typealias AndroidSchedulers = RxAndroidSchedulers
typealias CompositeDisposable = io.reactivex.disposables.CompositeDisposable

// Retrofit 2
typealias RetrofitBuilder = retrofit2.Retrofit.Builder
/**
 * ApiCall and Call are the same Retrofit type.
 */
typealias ApiCall<T> = retrofit2.Call<T>
typealias Call<T> = retrofit2.Call<T>
typealias GET = retrofit2.http.GET
typealias POST = retrofit2.http.POST
typealias Url = retrofit2.http.Url
typealias Header = retrofit2.http.Header
/**
 * An explicit import of another Headers, as in ImageLoader, takes precedence over this alias.
 */
typealias Headers = retrofit2.http.Headers
typealias Body = retrofit2.http.Body
typealias Query = retrofit2.http.Query
typealias Path = retrofit2.http.Path
typealias Field = retrofit2.http.Field
typealias FieldMap = retrofit2.http.FieldMap
typealias FormUrlEncoded = retrofit2.http.FormUrlEncoded

/** The Rx call adapter factory under the names the API clients ask for it. */
object PlatformExecutor {
    /**
     * Every name returns a new factory. Calls it adapts run synchronously unless subscribed on a
     * scheduler.
     */
    fun create(): RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()
    fun callAdapterFactory() = create()
    fun defaultCallAdapterFactory() = create()
    fun getCallAdapterFactory() = create()
    fun createCallAdapterFactory() = create()
    fun defaultExecutor() = create()
}

// OkHttp 4
typealias OkHttpClientBuilder = okhttp3.OkHttpClient.Builder
typealias HttpResponseBody = okhttp3.ResponseBody
typealias ResponseBody = okhttp3.ResponseBody
typealias RequestBody = okhttp3.RequestBody
typealias RequestBodyHolder = okhttp3.RequestBody

/*
 * The sites' clients are only ever built through these names (X.Builder()); a typealias cannot reach
 * a nested class, so each name gives the library's builder.
 */
object OkHttpClient {
    /**
     * Each call returns a fresh builder, so clients built here share no builder settings.
     */
    fun Builder() = okhttp3.OkHttpClient.Builder()
}

object HttpClient {
    fun Builder() = okhttp3.OkHttpClient.Builder()
}

object Retrofit {
    fun Builder() = retrofit2.Retrofit.Builder()
}

object RestClient {
    fun Builder() = retrofit2.Retrofit.Builder()
}

// jsoup
typealias HtmlParser = org.jsoup.Jsoup
typealias Jsoup = org.jsoup.Jsoup

// Glide
typealias CustomTarget<T> = com.bumptech.glide.request.target.CustomTarget<T>
typealias DiskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy
typealias Transition<T> = com.bumptech.glide.request.transition.Transition<T>

// Kotlin
typealias Charsets = kotlin.text.Charsets
