package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PackedScriptUnpacker
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import xyz.dalmeno.gomovies.model.LinkPlay

// https://streamz.ws
object Streamz
{
	// onNext runs only on success, so after any failure the listener receives nothing. onComplete
	// always runs.
	private fun fetchLinks (originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>)
	{
		try
		{
			val url = originalLink.resolvedLink
			val label = originalLink.label
			val response = getApi().getPage(url).execute()
			// The final request URL after any redirects, later reduced to its base for the link's
			// origin.
			val finalUrl = response.raw().request.url.toUrl().toString()
			// A null body throws here; the catch logs it and no list is emitted.
			val html = response.body()!!.string()
			val links = ArrayList<LinkPlay>()
			val packedScriptRegex = Pattern.compile("eval\\(function\\(.+")
			val matcher = packedScriptRegex.matcher(html)
			val packedScripts = StringBuilder()
			// Every packed script is unpacked and concatenated, and empty results are dropped.
			while (matcher.find())
			{
				val matched = matcher.group()
				val scriptUnpacker = PackedScriptUnpacker(matched)
				val unpacked = scriptUnpacker.unpack()
				if (unpacked.isNotEmpty())
				{
					packedScripts.append(unpacked)
				}
			}
			val unpackedScript = packedScripts.toString()
			// The src({...}) argument is a JS object literal without nested braces. Quoting its
			// keys and swapping single quotes for double makes it JSON.
			val dirtyJson = RegexUtil.findGroup(unpackedScript, "src\\((\\{[^\\{]+\\})", 1)
				.replace("type:", "\"type\":")
				.replace("src:", "\"src\":")
				.replace("'", "\"")
			val obj = JSONObject(dirtyJson)
			val type = obj.getString("type")
			// Only mp4 sources are kept; any other type emits an empty list.
			if (type.contains("mp4"))
			{
				val link = obj.getString("src")
				val origin = RegexUtil.extractBaseUrl(finalUrl)
				// bytes=0- is a range from the first byte to the end of the file.
				links.add(LinkPlay(link, label, origin = origin, range = "bytes=0-"))
			}
			emitter.onNext(links)
		}
		catch (e: Exception)
		{
			Logger.logException(e)
		}
		emitter.onComplete()
	}

	@Synchronized
	fun getApi (): StreamzApi
	{
		if (!::api.isInitialized)
		{
			val client = OkHttpClient.Builder().apply {
				addInterceptor(BaseUrlInterceptor("https://streamz.ws"))
				addInterceptor(RefererInterceptor("https://streamz.ws"))
				val logging = HttpLoggingInterceptor()
				logging.level = HttpLoggingInterceptor.Level.NONE
				addInterceptor(logging)
			}.build()
			
			val builder = Retrofit.Builder().apply {
				baseUrl("https://streamz.ws")
				addCallAdapterFactory(PlatformExecutor.create())
				client(client)
			}.build()
			api = builder.create<StreamzApi>(StreamzApi::class.java)
		}
		return api
	}
	
	@SuppressLint("CheckResult")
	fun parseLinks (originalLink: LinkPlay, callback: LinkPlayListener)
	{
		Observable.create<List<LinkPlay>> {
			fetchLinks(originalLink, it)
		}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ callback.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
	}
	
	private lateinit var api: StreamzApi
}
