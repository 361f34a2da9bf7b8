/*
 * Throws UnsupportedOperationException for calls that a local property reference rejects.
 */
package unnamed

private fun unsupportedOperation(): Nothing = throw UnsupportedOperationException("Not supported for local property reference.")
