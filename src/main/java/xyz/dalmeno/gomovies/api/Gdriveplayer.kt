package xyz.dalmeno.gomovies.api

import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Url

import org.json.JSONArray
import org.json.JSONObject

import unnamed.AesCrypto
import unnamed.BaseUrlInterceptor
import unnamed.CookieStore
import unnamed.ExceptionLogger
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.RefererInterceptor
import unnamed.findEval
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.findGroupOrDefault as findGroupOrNull
import unnamed.findMatch

import xyz.dalmeno.gomovies.model.LinkPlay

object Gdriveplayer {

    interface GdrivePlayerApi {
        @GET
        fun fetch(@Url url: String): Call<ResponseBody>
    }

    private lateinit var api: GdrivePlayerApi

    @Synchronized
    private fun getApi(): GdrivePlayerApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(BaseUrlInterceptor("https://gdriveplayer.co"))
            okHttpClientBuilder.addInterceptor(RefererInterceptor("https://gdriveplayer.co"))
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logger)
            api = Retrofit.Builder()
                .baseUrl("https://gdriveplayer.co")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(GdrivePlayerApi::class.java)
        }
        return api
    }

    private fun emitLinks(
        link: String,
        subtitle: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val fixedLink = if (link.startsWith("//")) {
                "https:$link"
            } else link
            val response = getApi().fetch(fixedLink).execute()
            val baseUrl = response.raw().request.url.toUrl().toString()
            val string = response.body()!!.string()
            emitter.onNext(buildLinks(string, baseUrl, subtitle, label))
        } catch (e: Exception) {
            ExceptionLogger.log(e)
        }
        emitter.onComplete()
    }

    // Turns every run of digits into the character with that code
    private fun decodeCharCodes(input: String): String {
        val pattern = Pattern.compile("\\d+")
        val matcher = pattern.matcher(input)
        val sb = StringBuilder()
        while (matcher.find()) {
            val number = matcher.group().toInt()
            val character = number.toChar()
            sb.append(character)
        }
        return sb.toString()
    }

    private fun decryptPayload(input: String): String {
        try {
            val ctSjsonregex = input.findMatch("""\{"ct":[^}]+\}""")
            val json = JSONObject(ctSjsonregex)
            val ct = json.getString("ct")
            val iv = json.getString("iv")
            val s = json.getString("s")

            val passRegex = input.findGroupOrNull("\\(null,'([^']+)", 1)
            Log.wtf("AES", passRegex)
            val decodedPass = extractPassword(passRegex)

            Log.wtf("AES ct", ct)
            Log.wtf("AES iv", iv)
            Log.wtf("AES s", s)
            Log.wtf("AES pass", decodedPass)

            return AesCrypto.decrypt(ct, decodedPass, iv, s)
        } catch (e: Exception) {
            ExceptionLogger.log(e)
        }
        return ""
    }

    private fun extractPassword(input: String): String {
        val decoded = decodeCharCodes(input)
        val regex = "pass.+\"(.+)\""
        Log.wtf("AES", decoded)
        return decoded.findGroup(regex, 1, "")

    }

    private fun extractSubtitle(input: String): String {
        return try {
            // Turn the script's object literals into valid JSON
            val fixedJson = input
                .replace("'", "\"")
                .replace("file:", "\"file\":")
                .replace("label:", "\"label\":")
                .replace("kind:", "\"kind\":")
            val jsonArray = JSONArray(fixedJson)
            val subtitle = jsonArray.getJSONObject(0).getString("file")
            if (!subtitle.startsWith("http")) {
                "https:$subtitle"
            } else
                subtitle
        } catch (e: Exception) {
            ExceptionLogger.log(e)
            ""
        }
    }

    private fun isEncrypted(competeUnpack: String): Boolean {
        return competeUnpack.findMatch("""\{"ct":[^}]+\}""").isNotEmpty()
    }

    fun buildLinks(
        body: String,
        link: String,
        sub: String,
        label: String
    ): List<LinkPlay> {
        val links = mutableListOf<LinkPlay>()

        try {

            // Replace the stored access cookie with the one the page script sets
            val cookieRegex = body.findGroupOrNull("cookie.+(access[^;]+)", 1)
                .replace(" ", "")
                .replace("+", "")
                .replace("\"", "")
            if (cookieRegex.isNotEmpty()) {
                val cookieData = CookieStore.getCookie("https://gdriveplayer.co")
                val finalCookie1 = cookieData.replace(Regex("access=[^;]+"), "")
                    .trim() + "; " + cookieRegex
                CookieStore.setCookie(finalCookie1, "https://gdriveplayer.co")
            }

            var competeUnpack: String
            val eval = body.findEval()
            if (eval.isEmpty()) {
                return links
            }
            competeUnpack = JsUnpacker(eval).unpack()
            if (isEncrypted(competeUnpack)) {
                val decrypted = decryptPayload(competeUnpack)
                val decryptedEval = decrypted.findEval().replace("\\", "").replace("\\/", "/")
                ExceptionLogger.logTagged("GDRIVE eval", decryptedEval)
                competeUnpack = JsUnpacker(decrypted.findEval()).unpack().replace("\\", "")
                ExceptionLogger.logTagged("GDRIVE unpackData", competeUnpack)
            }
            val qualityRegex = Pattern.compile("sources:(\\[\\{[^\\]]+file[^\\]]+\\}\\])")
            val match = qualityRegex.matcher(competeUnpack)
            val trackRegex = competeUnpack.findGroupOrNull("tracks[^\\[]+(\\[[^\\]]+\\])", 1)
            val subtitle = extractSubtitle(trackRegex)

            if (match.find()) {
                var data = match.group(1)
                // Substitute the inline script expressions so the array parses as JSON
                data = data
                    .replace("\"+countcheck+\"", "1")
                    .replace("\"+Date.now()+\"", System.currentTimeMillis().toString())
                    .replace("\"+encodeURI(document.referrer)+\"", "")

                val array = JSONArray(data)
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    var url = item.getString("file")
                    val quality = item.getString("label")
                    val qualityNumber = quality.findFirstMatch("\\d+", "480").toInt()

                    if (url.startsWith("//")) {
                        url = "https:$url"
                    }

                    if (url.isNotEmpty()) {
                        val linkPlay = LinkPlay(
                            linkOriginal = url,
                            quality = qualityNumber,
                            label = label,
                            subtitle = if (subtitle.isEmpty()) sub else subtitle,
                            range = "bytes=0-"
                        )
                        links.add(linkPlay)
                    }
                }

            }

        } catch (e: Exception) {
            ExceptionLogger.log(e)
        }
        return links
    }

    fun parseLinks(link: String, label: String, subtitle: String, callback: LinkPlayListener) {
        CookieStore.prepare("https://gdriveplayer.co")
        Observable.create<List<LinkPlay>> {
            emitLinks(link, subtitle, label, it)
        }.delay(3000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links ->
                    callback.onLinksLoaded(links)
                },
                { tr -> ExceptionLogger.log(Exception(tr)) }
            )
    }
}
