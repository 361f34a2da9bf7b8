/*
 * Builds an error message naming an unhandled value and its class.
 */
package unnamed

fun unsupportedType(other: Any): String {
    return unsupportedTypeMessage(other)
}

fun unsupportedTypeMessage(other: Any) =
    "ClassicTypeCheckerContext couldn't handle ${other::class} $other"
