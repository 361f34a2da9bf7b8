package xyz.dalmeno.gomovies.api.providers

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
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

object Streamwish
{
	// Emits one list and then completes even on failure. An exception partway keeps the items
	// added so far.
	private fun fetchLinks (url: String, originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>)
	{
		val list = ArrayList<LinkPlay>()
		try
		{
			// Only file: is quoted, so entries with any other unquoted key make JSONArray throw,
			// and an empty list is emitted.
			val dirtyScript = RegexUtil.findGroup(
				HttpUtils.executeToString(getApi().getPage(url, originalLink.referer)),
				"sources:\\s?(\\[[^\\]]+\\])", 1)
				.replace("file:", "\"file\":")
			
			val array = JSONArray(dirtyScript)
			Logger.log("STREAMWISH", array.toString())
			for (i in 0 until array.length())
			{
				val file = array.getJSONObject(i).getString("file")
				// Every link gets quality 720; no resolution is read from the page.
				list.add(LinkPlay(file, originalLink.label, 720, origin = url))
			}
		}
		catch (e: Exception)
		{
			Logger.logException(e)
		}
		emitter.onNext(list)
		emitter.onComplete()
	}

	@Synchronized
	fun getApi (): StreamwishApi
	{
		if (!::api.isInitialized)
		{
			val client = OkHttpClient.Builder().apply {
				addInterceptor(BaseUrlInterceptor("https://streamwish.to"))
				addInterceptor(RefererInterceptor("https://streamwish.to"))
				val logging = HttpLoggingInterceptor()
				logging.level = HttpLoggingInterceptor.Level.NONE
				addInterceptor(logging)
			}.build()
			
			val builder = Retrofit.Builder().apply {
				baseUrl("https://streamwish.to")
				addCallAdapterFactory(PlatformExecutor.create())
				client(client)
			}.build()
			api = builder.create<StreamwishApi>(StreamwishApi::class.java)
		}
		return api
	}

	fun parseLink (originalLink: LinkPlay, callback: LinkPlayListener)
	{
		val url = originalLink.resolvedLink
		// A host stays enabled unless AppConfig turns its host name off. When it is off, the
		// listener is never called.
		val originEnabled = AppConfig.getBoolean(RegexUtil.extractHostName(url), true)
		if (originEnabled)
		{
			Observable.create<List<LinkPlay>> {
				fetchLinks(url, originalLink, it)
			}
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ callback.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
		}
	}
	
	private lateinit var api: StreamwishApi
}
