/*
 * Checks whether a throwable's class, or any superclass, has a given canonical name, and rethrows
 * any throwable.
 */
package unnamed

fun isProcessCanceled(e: Throwable): Boolean {
    var clazz: Class<*>? = e.javaClass
    while (clazz != null) {
        if (clazz.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
            return true
        }
        clazz = clazz.superclass
    }
    return false
}

fun throwUnchecked(e: Throwable): RuntimeException {
    // Always throws. The RuntimeException return type lets callers write "throw
    // throwUnchecked(e)".
    throw e
}
