/*
 * Builds debug labels for objects and continuations from their class name and identity hash.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

val Any.classSimpleName: String get() = this::class.java.simpleName

val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))

/**
 * If the continuation's own toString throws, the label falls back to the JVM class name.
 */
fun Continuation<*>.describeContinuation(): String = if (this is CoroutineStackFrame) toString() else runCatching { "$this@$hexAddress" }.getOrElse { "${javaClass.name}@$hexAddress" }
