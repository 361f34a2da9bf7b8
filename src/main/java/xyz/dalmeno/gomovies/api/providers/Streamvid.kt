package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import java.net.URL
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.HttpUtils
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

object Streamvid
{
	// Always emits exactly one list and then completes. A failure midway is logged and keeps the
	// entries added so far, so the list may be empty.
	private fun fetchLinks (link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>)
	{
		val list = ArrayList<LinkPlay>()
		try
		{
			val html = HttpUtils.executeToString(getApi().getPage(link, referer))
			val script = RegexUtil.findFirstMatch(html, "eval\\(function\\(p,a,c,k,e,d\\).+")
			var playlist: String? = null
			// No packed script on the page means an empty list is emitted.
			if (script.isNotEmpty())
			{
				val scriptUnpacker = PackedScriptUnpacker(script)
				val unpacked = scriptUnpacker.unpack()
				// The sources array has unquoted keys. Quoting src and type turns it into JSON
				// that JSONArray can parse.
				val m3u8List = RegexUtil.findGroup(unpacked, "sources:(\\[[^\\]]+\\])", 1)
					.replace("src:", "\"src\":")
					.replace("type:", "\"type\":")
				val array = JSONArray(m3u8List)
				for (i in 0 until array.length())
				{
					playlist = array.getJSONObject(i).getString("src")
					// Group 1 is the height and group 2 is the line after the stream info. For
					// example, RESOLUTION=1280x720 gives quality 720.
					val regex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
					// The playlist request sends the embed page as its Referer.
					val matcher = regex.matcher(HttpUtils.executeToString(getApi().getPage(playlist, link)))
					while (matcher.find())
					{
						val url = URL(URL(playlist), matcher.group(2)).toString()
						val quality = matcher.group(1).toInt()
						list.add(LinkPlay(url, label, quality, origin = link))
					}
				}
			}
		}
		catch (e: Exception)
		{
			Logger.logException(e)
		}
		emitter.onNext(list)
		emitter.onComplete()
	}

	// Synchronized so concurrent callers build the client and api only once.
	@Synchronized
	fun getApi (): StreamvidApi
	{
		if (!::api.isInitialized)
		{
			val client = OkHttpClient.Builder().apply {
				addInterceptor(BaseUrlInterceptor("https://streamvid.co"))
				addInterceptor(RefererInterceptor("https://streamvid.co"))
				val logging = HttpLoggingInterceptor()
				logging.level = HttpLoggingInterceptor.Level.NONE
				addInterceptor(logging)
			}.build()
			
			val builder = Retrofit.Builder().apply {
				baseUrl("https://streamvid.co")
				addCallAdapterFactory(PlatformExecutor.create())
				client(client)
			}.build()
			api = builder.create<StreamvidApi>(StreamvidApi::class.java)
		}
		return api
	}
	
	@SuppressLint("CheckResult")
	fun parseLinks (link: String, label: String, referer: String, callback: LinkPlayListener)
	{
		Observable.create<List<LinkPlay>> {
			fetchLinks(link, referer, label, it)
		}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ callback.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
	}
	
	private lateinit var api: StreamvidApi
}
