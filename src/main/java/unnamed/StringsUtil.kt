package unnamed

import kotlin.text.StringsKt__StringsKt

/**
 * Open class exposing the string helpers of its base for subclassing.
 */
public open class StringsUtil : StringsKt__StringsKt()
