/*
 * Routes every logging call to Android's Log. Tagged messages go to debug level under the caller's
 * tag. Throwables go to error level under the fixed tag, with their stack trace. Every other
 * function here, member or top-level, delegates to one of these two log overloads.
 */
package unnamed

import android.util.Log

/**
 * The app's log, under the names its files call it by. Messages go to Logcat; errors keep their
 * stack trace.
 */
object Logger {
    private const val TAG = "GoMovies"

    fun log(tag: String, message: String?) {
        // toString turns a null message into the text "null", so Log.d always gets a string.
        Log.d(tag, message.toString())
    }

    fun log(throwable: Throwable) {
        // The throwable's message may be null; the stack trace is printed either way.
        Log.e(TAG, throwable.message, throwable)
    }

    fun logException(throwable: Throwable) = log(throwable)

    fun error(throwable: Throwable) = log(throwable)

    fun logError(throwable: Throwable) = log(throwable)

    fun e(throwable: Throwable) = log(throwable)

    fun exception(throwable: Throwable) = log(throwable)

    fun report(throwable: Throwable) = log(throwable)

    fun debug(tag: String, message: String?) = log(tag, message)

    fun logDebug(tag: String, message: String?) = log(tag, message)

    fun d(tag: String, message: String?) = log(tag, message)

    fun logTagged(tag: String, message: String?) = log(tag, message)

    fun logMessage(tag: String, message: String?) = log(tag, message)
}

typealias ExceptionLogger = Logger

fun log(throwable: Throwable) = Logger.log(throwable)

/**
 * Java callers see this function as logTagged.
 */
@JvmName("logTagged")
fun log(tag: String, message: String?) = Logger.log(tag, message)

fun logError(throwable: Throwable) = Logger.log(throwable)

fun logException(throwable: Throwable) = Logger.log(throwable)

/**
 * Without JvmName this would compile to logException(Throwable), the same JVM signature as the
 * top-level logException above, and the two would clash.
 */
@JvmName("logThrowable")
fun Throwable.logException() = Logger.log(this)

fun Throwable.report() = Logger.log(this)

/** Logs the message under this string as its tag. */
fun String.log(message: String?) = Logger.log(this, message)

fun String.logDebug(message: String?) = Logger.log(this, message)
