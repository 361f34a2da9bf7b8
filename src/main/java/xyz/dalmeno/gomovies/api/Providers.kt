/*
 * Routes one embed link to the resolver for its host. Loader.handOn calls resolve for each embed
 * link that markPlayed has just recorded for the current load. resolve adds https: to a
 * protocol-relative URL, reduces it to a host key and checks the config switch for that host. It
 * then picks a resolver by trying the P2p URL test first, then the Fembed host, then the host
 * table. It writes the normalised URL back into the LinkPlay and calls the resolver. The table's
 * resolvers differ only in which LinkPlay fields and whether the Context they pass on.
 */
package xyz.dalmeno.gomovies.api

import android.content.Context
import java.util.Locale
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.extractHostName
import xyz.dalmeno.gomovies.api.fembed.Fembed
import xyz.dalmeno.gomovies.api.okru.OkRu
import xyz.dalmeno.gomovies.api.providers.Anonfiles
import xyz.dalmeno.gomovies.api.providers.Aparat
import xyz.dalmeno.gomovies.api.providers.Beststream
import xyz.dalmeno.gomovies.api.providers.Clipwatching
import xyz.dalmeno.gomovies.api.providers.Dood
import xyz.dalmeno.gomovies.api.providers.Dropload
import xyz.dalmeno.gomovies.api.providers.Eplayvid
import xyz.dalmeno.gomovies.api.providers.Filelions
import xyz.dalmeno.gomovies.api.providers.Fstream365
import xyz.dalmeno.gomovies.api.providers.Goload
import xyz.dalmeno.gomovies.api.providers.Hdv
import xyz.dalmeno.gomovies.api.providers.Jawcloud
import xyz.dalmeno.gomovies.api.providers.Jeniusplay
import xyz.dalmeno.gomovies.api.providers.Jetload
import xyz.dalmeno.gomovies.api.providers.M4umv
import xyz.dalmeno.gomovies.api.providers.Mediafire
import xyz.dalmeno.gomovies.api.providers.Mixdrop
import xyz.dalmeno.gomovies.api.providers.Moonmov
import xyz.dalmeno.gomovies.api.providers.Movcloud
import xyz.dalmeno.gomovies.api.providers.Movhide
import xyz.dalmeno.gomovies.api.providers.Moviesapi
import xyz.dalmeno.gomovies.api.providers.Moviesm4u
import xyz.dalmeno.gomovies.api.providers.Mstream
import xyz.dalmeno.gomovies.api.providers.Ninjastream
import xyz.dalmeno.gomovies.api.providers.Playm4u
import xyz.dalmeno.gomovies.api.providers.Playoffsite
import xyz.dalmeno.gomovies.api.providers.Plusvip
import xyz.dalmeno.gomovies.api.providers.Schoolbalebale2
import xyz.dalmeno.gomovies.api.providers.Stream365
import xyz.dalmeno.gomovies.api.providers.Streambucket
import xyz.dalmeno.gomovies.api.providers.Streamlare
import xyz.dalmeno.gomovies.api.providers.Streamsb
import xyz.dalmeno.gomovies.api.providers.Streamtape
import xyz.dalmeno.gomovies.api.providers.Streamvid
import xyz.dalmeno.gomovies.api.providers.Streamwish
import xyz.dalmeno.gomovies.api.providers.Streamz
import xyz.dalmeno.gomovies.api.providers.Supervideo
import xyz.dalmeno.gomovies.api.providers.Trailers
import xyz.dalmeno.gomovies.api.providers.Upstream
import xyz.dalmeno.gomovies.api.providers.Uptostream
import xyz.dalmeno.gomovies.api.providers.Userload
import xyz.dalmeno.gomovies.api.providers.Vidcloud
import xyz.dalmeno.gomovies.api.providers.Vidcloud9
import xyz.dalmeno.gomovies.api.providers.Videobin
import xyz.dalmeno.gomovies.api.providers.Vidia
import xyz.dalmeno.gomovies.api.providers.Vidlox
import xyz.dalmeno.gomovies.api.providers.Vidnext
import xyz.dalmeno.gomovies.api.providers.Vidoo
import xyz.dalmeno.gomovies.api.providers.Vidoza
import xyz.dalmeno.gomovies.api.providers.Vidsrc
import xyz.dalmeno.gomovies.api.providers.Vidtodo
import xyz.dalmeno.gomovies.api.providers.Voe
import xyz.dalmeno.gomovies.api.providers.Voxzer
import xyz.dalmeno.gomovies.api.providers.Youdbox
import xyz.dalmeno.gomovies.api.providers.Yourupload
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * Hands an embed page to the provider of its host, which resolves it on the io scheduler into
 * playable links and gives them to the listener on the main thread. A host the remote config turns
 * off (its host name as key, false) or that no provider serves is left out.
 */
private typealias Resolve = (Context, LinkPlay, LinkPlayListener) -> Unit

/**
 * Its only state is the host table, which is filled once in the object's initializer and never
 * changed afterwards.
 */
object Providers {

    /** The providers by host name (the site's name without its domain, in lower case). */
    private val byHost: Map<String, Resolve> = HashMap<String, Resolve>().apply {
        // This local helper registers one resolver under several host keys, e.g. "dood", "dooood"
        // and "doodstream" all lead to Dood. HashMap.put replaces an earlier entry without a
        // warning, so a key repeated in a later call overrides the first one.
        fun host(vararg names: String, resolve: Resolve) = names.forEach { put(it, resolve) }
        // The resolvers in this first group take the whole LinkPlay and read whatever fields they
        // need. They ignore the Context.
        host("dood", "dooood", "doodstream") { _, l, cb -> Dood.parseLinks(l, cb) }
        host("aparat") { _, l, cb -> Aparat.parseLinks(l, cb) }
        host("clipwatching") { _, l, cb -> Clipwatching.parseLinks(l, cb) }
        host("dropload") { _, l, cb -> Dropload.parseLink(l, cb) }
        host("filelions", "lonfils") { _, l, cb -> Filelions.parseLink(l, cb) }
        host("jeniusplay") { _, l, cb -> Jeniusplay.parseLink(l, cb) }
        host("jetload") { _, l, cb -> Jetload.parseLinks(l, cb) }
        host("m4umv") { _, l, cb -> M4umv.parseLinks(l, cb) }
        host("mixdrop") { _, l, cb -> Mixdrop.parseLinks(l, cb) }
        host("moonmov") { _, l, cb -> Moonmov.parseLink(l, cb) }
        host("movcloud") { _, l, cb -> Movcloud.parseLinks(l, cb) }
        host("movhide") { _, l, cb -> Movhide.parseLink(l, cb) }
        host("moviesm4u") { _, l, cb -> Moviesm4u.parseLink(l, cb) }
        host("mstream") { _, l, cb -> Mstream.parseLinks(l, cb) }
        host("playoffsite") { _, l, cb -> Playoffsite.parseLinks(l, cb) }
        host("plusvip") { _, l, cb -> Plusvip.parseLinks(l, cb) }
        host("streamlare", "slwatch") { _, l, cb -> Streamlare.parseLinks(l, cb) }
        host("streamtape") { _, l, cb -> Streamtape.parseLinks(l, cb) }
        host("streamwish", "embedwish") { _, l, cb -> Streamwish.parseLink(l, cb) }
        host("streamz") { _, l, cb -> Streamz.parseLinks(l, cb) }
        host("upstream") { _, l, cb -> Upstream.links(l, cb) }
        host("videobin") { _, l, cb -> Videobin.parseLinks(l, cb) }
        host("vidlox") { _, l, cb -> Vidlox.parseLinks(l, cb) }
        host("vidoza") { _, l, cb -> Vidoza.parseLinks(l, cb) }
        host("vidsrc") { _, l, cb -> Vidsrc.parseLinks(l, cb) }
        host("voe") { _, l, cb -> Voe.parseLinks(l, cb) }
        host("youdbox") { _, l, cb -> Youdbox.parseLinks(l, cb) }
        // These three resolvers also receive the Context that resolve was given.
        host("fstream365") { c, l, cb -> Fstream365.parseLinks(c, l, cb) }
        host("moviesapi") { c, l, cb -> Moviesapi.parseLink(c, l, cb) }
        host("streambucket") { c, l, cb -> Streambucket.parseLink(c, l, cb) }
        // From here on, the resolvers get only the URL and the label. linkOriginal already holds
        // the normalised URL by this point, because resolve assigns it before calling any
        // resolver.
        host("anonfiles") { _, l, cb -> Anonfiles.parseLinks(l.linkOriginal, l.label, cb) }
        host("jawcloud") { _, l, cb -> Jawcloud.parseLinks(l.linkOriginal, l.label, cb) }
        host("mediafire") { _, l, cb -> Mediafire.parseLinks(l.linkOriginal, l.label, cb) }
        host("schoolbalebale2") { _, l, cb -> Schoolbalebale2.parseLinks(l.linkOriginal, l.label, cb) }
        host("supervideo") { _, l, cb -> Supervideo.parseLinks(l.linkOriginal, l.label, cb) }
        host("vidcloud9") { _, l, cb -> Vidcloud9.parseLinks(l.linkOriginal, l.label, cb) }
        host("vidoo") { _, l, cb -> Vidoo.parseLinks(l.linkOriginal, l.label, cb) }
        host("voxzer") { _, l, cb -> Voxzer.parseLinks(l.linkOriginal, l.label, cb) }
        host("gounlimited") { _, l, cb -> Gounlimited.parseLinks(l.linkOriginal, l.label, cb) }
        host("layarkacaxxi") { _, l, cb -> Layarkacaxxi.parseLinks(l.linkOriginal, l.label, cb) }
        host("moplay") { _, l, cb -> Moplay.parseLinks(l.linkOriginal, l.label, cb) }
        host("muvix") { _, l, cb -> Muvix.parseVideos(l.linkOriginal, l.label, cb) }
        host("yuudrive") { _, l, cb -> Yuudrive.parseLinks(l.linkOriginal, l.label, cb) }
        // Gugcloud and Movstar both parse through JwPlayerPage. Gugcloud gives the links to the
        // listener in doOnNext, while Movstar gives them through MovstarLinksCallback.
        host("gugcloud") { _, l, cb -> Gugcloud.parseLinks(l.linkOriginal, l.label, cb) }
        host("movstar") { _, l, cb -> Movstar.parseLinks(l.linkOriginal, l.label, cb) }
        host("rapidvideo") { _, l, cb -> RapidVideo.parseLinks(l.linkOriginal, l.label, cb) }
        host("uptostream", "uptobox") { _, l, cb -> Uptostream.getLinks(l.linkOriginal, l.label, cb) }
        // These resolvers also get the referer, which is the page that produced the embed link.
        host("eplayvid") { _, l, cb -> Eplayvid.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("ninjastream") { _, l, cb -> Ninjastream.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("stream365") { _, l, cb -> Stream365.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("streamsb") { _, l, cb -> Streamsb.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("streamvid") { _, l, cb -> Streamvid.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("trailers") { _, l, cb -> Trailers.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("userload") { _, l, cb -> Userload.getLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("vidcloud") { _, l, cb -> Vidcloud.getLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("vidia") { _, l, cb -> Vidia.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("vidnext") { _, l, cb -> Vidnext.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        host("vidtodo", "vidtobo") { _, l, cb -> Vidtodo.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
        // This group passes the link's subtitle in the place where the previous group passes the
        // referer.
        host("efek") { _, l, cb -> EfekStream.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("files") { _, l, cb -> Files.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("gdriveplayer", "databasegdriveplayer") { _, l, cb -> Gdriveplayer.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("google") { _, l, cb -> GoogleDrive.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("metube") { _, l, cb -> Metube.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("onlystream") { _, l, cb -> OnlyStream.parseLink(l.linkOriginal, l.label, l.subtitle, cb) }
        // This entry is reached only when hostOf returns exactly "720px" for a link.
        host("720px") { _, l, cb -> S700px.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        host("tusfiles") { _, l, cb -> Tusfiles.parseLink(l.linkOriginal, l.label, l.subtitle, cb) }
        host("verystream") { _, l, cb -> VeryStream.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        // "ok" is a bare key, so it serves any link whose host name reduces to "ok".
        host("ok") { _, l, cb -> OkRu.parseLinks(l.linkOriginal, l.label, l.subtitle, cb) }
        // These resolvers take the Context plus the URL and label; playm4u also gets the referer.
        host("beststream") { c, l, cb -> Beststream.parseLinks(c, l.linkOriginal, l.label, cb) }
        host("goload") { c, l, cb -> Goload.parseLinks(c, l.linkOriginal, l.label, cb) }
        host("hdv") { c, l, cb -> Hdv.parseLinks(c, l.linkOriginal, l.label, cb) }
        host("playm4u") { c, l, cb -> Playm4u.parseLinks(c, l.linkOriginal, l.label, l.referer, cb) }
        // Yourupload is the only resolver here that receives the link's quality.
        host("yourupload") { _, l, cb -> Yourupload.parseLink(l.linkOriginal, l.label, l.quality, cb) }
    }

    /** The host name a link is keyed by: "dood" for https://dood.so/e/x. */
    fun hostOf(link: String): String = (link.substringBefore('?') + "/").extractHostName().lowercase(Locale.ROOT)

    /**
     * The method returns without any signal when the host is switched off or has no resolver. In
     * that case the listener simply gets nothing from this link.
     */
    fun resolve(context: Context, link: LinkPlay, listener: LinkPlayListener) {
        val url = if (link.linkOriginal.startsWith("//")) "https:" + link.linkOriginal else link.linkOriginal
        val host = hostOf(url)
        // The config key is the host name with its first letter upper-cased, e.g. "dood" becomes
        // "Dood". A missing key counts as true, so only an explicit false turns a host off.
        if (!AppConfig.getBoolean(host.replaceFirstChar { it.uppercaseChar() }, true)) return
        // The order of branches matters. The P2p test looks at the whole URL, so it wins even when
        // the host has a table entry. Next, the host is compared with the one derived from
        // Fembed.domain on each call. Only after that is the table consulted.
        val provider = when {
            P2p.isPublicDistUrl(url) -> { _: Context, l: LinkPlay, cb: LinkPlayListener -> P2p.parseLinks(l.linkOriginal, l.label, l.referer, cb) }
            host == hostOf(Fembed.domain) -> { _, l, cb -> Fembed.parseLink(l.linkOriginal, l.label, l.subtitle, cb) }
            else -> byHost[host]
        }
        // A null here means the host has no table entry and matched neither special case. The full
        // URL is logged under the "Providers" tag and the link is dropped.
        if (provider == null) {
            Logger.log("Providers", "no provider for $url")
            return
        }
        // This changes the caller's LinkPlay object in place, and only after both checks have
        // passed, so a dropped link keeps its original URL. markPlayed has already recorded the
        // link under the URL it had before this write.
        link.linkOriginal = url
        provider(context, link, listener)
    }
}
