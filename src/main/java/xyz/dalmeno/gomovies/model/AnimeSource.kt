/*
 * Lists the sites the app can draw titles and streams from, each as an enum constant that carries
 * a built-in base address and a short code. Callers read url, which asks AppConfig for a value
 * under the constant's lowercased name and falls back to baseUrl only when that value is empty.
 * This lets addresses change without a rebuild. The code comes from each constant's override of
 * getAnimeSourceCode and is exposed again as the animeSourceCode property. Both properties' JVM
 * getters are renamed so they don't clash with the explicit functions.
 */
package xyz.dalmeno.gomovies.model

import java.util.Locale

import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * Each constant overrides both baseUrl and getAnimeSourceCode in its own body, so a new source
 * must supply both: leaving out baseUrl fails to compile, while leaving out the code silently
 * yields the empty default.
 */
enum class AnimeSource {
    /**
     * Base addresses here are a scheme plus a host, and getUrl returns them exactly as written,
     * without adding or trimming anything.
     */
    ANIMEHAY{
        override val baseUrl: String
            get() = "https://animehay.club"

        // No two constants in this list share a code, so a code maps back to exactly one constant.
        override fun getAnimeSourceCode(): String {
            return "AH"
        }
    },
    IMDB{
        override val baseUrl: String
            get() = "https://m.imdb.com"

        override fun getAnimeSourceCode(): String {
            return "IMDB"
        }
    },
    SITE_123MOVIESFREE{
        override val baseUrl: String
            get() = "https://ww1.123moviesfree.net"

        override fun getAnimeSourceCode(): String {
            return "MMF"
        }
    },
    FLIXTOR{
        override val baseUrl: String
            get() = "https://flixtor.stream"

        override fun getAnimeSourceCode(): String {
            return "FT"
        }
    },CMOVIES{
        override val baseUrl: String
            get() = "https://ww3.cmovies.co"

        override fun getAnimeSourceCode(): String {
            return "CM"
        }
    },
    M4UFREE{
        override val baseUrl: String
            get() = "https://m4ufree.fun"

        override fun getAnimeSourceCode(): String {
            return "M4U"
        }
    },
    YESMOVIES{
        override val baseUrl: String
            get() = "https://yesmovies.ag"

        override fun getAnimeSourceCode(): String {
            return "YM"
        }
    },
    LOSMOVIES{
        override val baseUrl: String
            get() = "https://losmovies.site"

        override fun getAnimeSourceCode(): String {
            return "LM"
        }
    },
    BFLIX{
        override val baseUrl: String
            get() = "https://bflix.gg"

        override fun getAnimeSourceCode(): String {
            return "BF"
        }
    },UNIQUESTREAM{
        override val baseUrl: String
            get() = "https://uniquestream.net"

        override fun getAnimeSourceCode(): String {
            return "US"
        }
    },SERIES9{
        override val baseUrl: String
            get() = "https://series9.la"

        override fun getAnimeSourceCode(): String {
            return "S9"
        }
    },PUTLOCKER{
        override val baseUrl: String
            get() = "https://ww1.putlocker.vip"

        override fun getAnimeSourceCode(): String {
            return "PL"
        }
    },LOOKMOVIE{
        override val baseUrl: String
            get() = "https://lookmovie.io"

        override fun getAnimeSourceCode(): String {
            return "LKM"
        }
    },SOLARMOVIE{
        override val baseUrl: String
            get() = "https://www2.solarmovie.to"

        override fun getAnimeSourceCode(): String {
            return "SM"
        }
    },PRIMEWIRE{
        override val baseUrl: String
            get() = "https://www.primewire.tf"

        override fun getAnimeSourceCode(): String {
            return "PW"
        }
    },FREEMOVIESCINEMA{
        override val baseUrl: String
            get() = "https://freemoviescinema.com"

        override fun getAnimeSourceCode(): String {
            return "FMC"
        }
    },SOAP2DAY{
        override val baseUrl: String
            get() = "https://secretlink.xyz"

        override fun getAnimeSourceCode(): String {
            return "S2D"
        }
    },SUPERNOVA{
        override val baseUrl: String
            get() = "https://supernova.to"

        override fun getAnimeSourceCode(): String {
            return "SN"
        }
    },MOVIESJOY{
        override val baseUrl: String
            get() = "https://moviesjoy.to"

        override fun getAnimeSourceCode(): String {
            return "MJ"
        }
    },OLDMOVIES{
        // This entry and LOKLOK use plain http rather than https. On recent Android targets,
        // cleartext requests are blocked unless the app's network security settings allow them.
        override val baseUrl: String
            get() = "http://oldmovies.fun"

        override fun getAnimeSourceCode(): String {
            return "OM"
        }
    },MOVIESTARS{
        override val baseUrl: String
            get() = "https://moviestars.to"

        override fun getAnimeSourceCode(): String {
            return "MS"
        }
    },
    SITE_123MOVIES{
        override val baseUrl: String
            get() = "https://123movies.market"

        override fun getAnimeSourceCode(): String {
            return "OTT"
        }
    },PUTLOCKERS{
        override val baseUrl: String
            get() = "https://www.putlockers.cr"

        override fun getAnimeSourceCode(): String {
            return "PLS"
        }
    },AFDAH{
        override val baseUrl: String
            get() = "https://afdah.info"

        override fun getAnimeSourceCode(): String {
            return "AD"
        }
    },CINEB{
        override val baseUrl: String
            get() = "https://cineb.net"

        override fun getAnimeSourceCode(): String {
            return "CN"
        }
    },WATCHSERIESHD{
        override val baseUrl: String
            get() = "https://watchserieshd.co"

        override fun getAnimeSourceCode(): String {
            return "WS"
        }
    },MOVIESFOUNDONLINE{
        override val baseUrl: String
            get() = "https://moviesfoundonline.com"

        override fun getAnimeSourceCode(): String {
            return "MFO"
        }
    },FILMZIE{
        override val baseUrl: String
            get() = "https://filmzie.com"

        override fun getAnimeSourceCode(): String {
            return "FZ"
        }
    },LOKLOK{
        override val baseUrl: String
            get() = "http://ga-mobile-api.loklok.chat"

        override fun getAnimeSourceCode(): String {
            return "LL"
        }
    },XCINE{
        override val baseUrl: String
            get() = "https://xcine.click"

        override fun getAnimeSourceCode(): String {
            return "XC"
        }
    },GUARDASERIE{
        override val baseUrl: String
            get() = "https://guardaserie.app"

        override fun getAnimeSourceCode(): String {
            return "GS"
        }
    },IDLIX{
        override val baseUrl: String
            get() = "https://88.210.14.111"

        override fun getAnimeSourceCode(): String {
            return "IL"
        }
    },REPELIS24{
        override val baseUrl: String
            get() = "https://repelis24.co"

        override fun getAnimeSourceCode(): String {
            return "RP"
        }
    },VIDSRC{
        override val baseUrl: String
            get() = "https://vidsrc.me"

        override fun getAnimeSourceCode(): String {
            return "VS"
        }
    },
    S_2EMBED{
        override val baseUrl: String
            get() = "https://www.2embed.cc/"

        override fun getAnimeSourceCode(): String {
            return "2E"
        }
    },
    SFLIX{
        override val baseUrl: String
            get() = "https://sflix.to"

        override fun getAnimeSourceCode(): String {
            return "SF"
        }
    },
    FMOVIES{
        override val baseUrl: String
            get() = "https://fmoviesz.to"

        override fun getAnimeSourceCode(): String {
            return "FM"
        }
    },
    /**
     * The semicolon after this last constant closes the entry list; the members below are shared
     * by every constant.
     */
    THEMOVIEDB{
        override val baseUrl: String
            get() = "https://api.themoviedb.org"

        override fun getAnimeSourceCode(): String {
            return "TMDB"
        }
    };
    /**
     * This is the fallback address, used only when the config lookup in getUrl returns an empty
     * string. It is abstract, so every constant has to declare one.
     */
    abstract val baseUrl : String
    /**
     * Empty default for a constant that doesn't override it; every constant above does override
     * it, so this value is never returned for them.
     */
    open fun getAnimeSourceCode() : String = ""

    /**
     * Kotlin would name this property's getter getAnimeSourceCode, which clashes on the JVM with
     * the function of that name. The JvmName renames the getter to animeSourceCodeValue so both
     * can exist.
     */
    @get:JvmName("animeSourceCodeValue")
    val animeSourceCode: String get() = getAnimeSourceCode()

    /**
     * The getter is renamed for the same reason, to avoid clashing with getUrl. It isn't cached:
     * each read calls getUrl and repeats the config lookup.
     */
    @get:JvmName("urlValue")
    val url: String get() = getUrl()

    // A URL from the remote config overrides the built-in base URL
    fun getUrl(): String {
        // The key is the constant's name lowercased with Locale.ROOT, so it doesn't change with
        // device language. For example, SITE_123MOVIESFREE looks up "site_123moviesfree".
        val configUrl = AppConfig.getString(this.name.lowercase(Locale.ROOT))
        // Only an empty string falls back. Any non-empty config value, whatever its form, replaces
        // baseUrl exactly as it stands.
        return if (configUrl.isEmpty()){
            baseUrl
        } else{
            configUrl
        }
    }

}
