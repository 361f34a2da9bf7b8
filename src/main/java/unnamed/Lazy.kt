/*
 * A value holder that reports whether its value has already been computed.
 */
package unnamed

interface Lazy<out T> {

    val value: T

    fun isInitialized(): Boolean
}
