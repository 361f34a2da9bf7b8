package unnamed

import com.ironsource.sdk.utils.a.a
import java.io.IOException
import java.io.InputStream
import java.net.URL

class UrlStreamOpener : a {
    @Throws(IOException::class)
    override fun a(url: String): InputStream {
        // The caller owns the returned stream and must close it.
        return URL(url).openStream()
    }

    companion object {
        val instance = UrlStreamOpener()
    }
}
