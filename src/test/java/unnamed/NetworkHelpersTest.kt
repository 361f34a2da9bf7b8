/*
 * Tests the regex and string helpers on a fixed page string, the form request body, and a Retrofit
 * call sent through BaseUrlInterceptor and RefererInterceptor. An in-process HttpServer on a free
 * port answers every request with its path, User-Agent and Referer joined by "|", so the last test
 * can split the reply into those three parts. The server is created per test instance and stopped
 * after each test.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET
import retrofit2.http.Url
import xyz.dalmeno.gomovies.utils.AppConfig

@RunWith(RobolectricTestRunner::class)
class NetworkHelpersTest {
    /**
     * Port 0 lets the system pick a free port; local reads back the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = ("${exchange.requestURI.path}|${exchange.requestHeaders.getFirst("User-Agent")}|" +
                    "${exchange.requestHeaders.getFirst("Referer")}").toByteArray()
            // The length passed must be the byte count of the body written next.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val local = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    interface Page {
        @GET
        fun fetch(@Url url: String): ApiCall<ResponseBody>
    }

    @Test
    fun regexHelpersFindGroupsMatchesHostsAndResolutions() {
        val page = "<iframe src=\"https://dood.so/e/abc123\"></iframe> 1080p"
        assertEquals("https://dood.so/e/abc123", RegexUtil.findGroup(page, "src=\"([^\"]+)", 1))
        assertEquals("none", RegexUtils.findGroup(page, "href=\"([^\"]+)", 1, "none"))
        assertEquals("https://dood.so", "https://dood.so/e/abc123".extractBaseUrl())
        assertEquals("Dood", RegexUtil.extractHostName("https://dood.so/e/abc123"))
        // findFirstMatch returns "1080p" from the page, and parseResolution reads 1080 from it.
        assertEquals(1080, page.findFirstMatch("\\d+p").parseResolution())
        // no number at all falls back to 480
        assertEquals(480, "auto".parseResolution())
        assertEquals("2019", RegexUtil.extractYear("Up (2019)"))
        assertEquals(null, "abc".findGroupOrNull("(\\d+)"))
    }

    @Test
    fun formBodyCarriesTheTextAsUrlEncodedForm() {
        val body = RegexUtil.toRequestBody("a=1&b=2")
        val buffer = Buffer().also { body.writeTo(it) }
        assertEquals("a=1&b=2", buffer.readUtf8())
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", body.contentType().toString().lowercase())
    }

    @Test
    fun siteRequestsGoWhereTheConfigSaysWithBrowserHeaders() {
        AppConfig.setString("dood", "$local/dood")
        val api = retrofit2.Retrofit.Builder().baseUrl("https://dood.so")
            .client(okhttp3.OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor("https://dood.so"))
                .addInterceptor(RefererInterceptor("https://dood.so"))
                .addInterceptor(HttpLoggingInterceptor())
                .build())
            .build().create(Page::class.java)
        // executeToString runs the call and returns the body as text; splitting on "|" gives path,
        // User-Agent and Referer.
        val answer = HttpUtils.executeToString(api.fetch("https://dood.so/e/abc123")).split("|")
        assertEquals("/dood/e/abc123", answer[0])
        // The User-Agent sent must be what HeaderGenerator.generate(false) returns.
        assertEquals(HeaderGenerator.generate(false), answer[1])
        // The Referer is the site's base URL with a trailing slash.
        assertEquals("https://dood.so/", answer[2])
    }
}
