/*
 * An Okio sink that discards all written bytes; flushing and closing do nothing.
 */
package unnamed

import okio.Buffer
import okio.Sink
import okio.Timeout

class BlackholeSink : Sink {
    override fun write(source: Buffer, byteCount: Long) = source.skip(byteCount)
    override fun flush() { }
    override fun timeout(): Timeout = Timeout.NONE
    override fun close() { }
}
