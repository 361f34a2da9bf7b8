package unnamed

import java.io.IOException
import okhttp3.internal.connection.RealConnection
import okhttp3.Request
import okhttp3.Response
import okio.Sink
import okio.Source

/**
 * One HTTP exchange over a connection, split into request and response stages. Methods declared to
 * throw IOException report transport failures to the caller.
 */
interface HttpCodec {
    /** Streams the request body to the physical network. */
    @Throws(IOException::class)
    fun createRequestBody(request: Request, contentLength: Long): Sink

    /** Returns the connection that carries this codec. */
    fun connection(): RealConnection?

    /** Writes the request headers to the connection. */
    @Throws(IOException::class)
    fun writeRequestHeaders(request: Request)

    /** Reads the response headers and returns a builder for the response. */
    @Throws(IOException::class)
    fun readResponseHeaders(expectContinue: Boolean): Response.Builder

    /** Returns a stream that reads the response body. */
    @Throws(IOException::class)
    fun openResponseBody(response: Response): Source

    /** Cancels this codec. */
    fun cancel()

    /**
     * Body length taken from the response headers, returned as a Long; it can throw IOException
     * like the stream operations.
     */
    @Throws(IOException::class)
    fun reportedContentLength(response: Response): Long

    /** Marks the request as completely sent. */
    @Throws(IOException::class)
    fun finishRequest()

    /** Flushes the request bytes to the socket. */
    @Throws(IOException::class)
    fun flushRequest()
}
