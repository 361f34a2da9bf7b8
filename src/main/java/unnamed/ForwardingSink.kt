/*
 * Base Sink that passes write, flush, close and timeout unchanged to the sink given at
 * construction. Being abstract, it is meant to be subclassed; a subclass overrides just the calls
 * it needs to watch or alter, and toString shows the subclass name with its delegate.
 */
package unnamed

import kotlin.jvm.Throws
import java.io.IOException
import okio.Buffer
import okio.Sink
import okio.Timeout

abstract class ForwardingSink : Sink {
    private val delegate: Sink

    constructor(delegate: Sink) {
        this.delegate = delegate
    }

    @Throws(IOException::class)
    override fun close() {
        this.delegate.close()
    }

    @Throws(IOException::class)
    override fun flush() {
        this.delegate.flush()
    }

    override fun timeout(): Timeout {
        return this.delegate.timeout()
    }

    override fun toString(): String {
        return javaClass.simpleName + "(" + this.delegate + ")"
    }

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        this.delegate.write(source, byteCount)
    }
}
