/*
 * Accessors for extensions on protobuf-lite extendable messages that return null instead of
 * reading an extension that is not there.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite

fun <M : GeneratedMessageLite.ExtendableMessage<M>, T> GeneratedMessageLite.ExtendableMessage<M>.getExtensionOrNull(
    extension: GeneratedMessageLite.GeneratedExtension<M, T>
): T? {
    // Without this presence check, getExtension would return the extension's default value for an
    // absent extension.
    if (hasExtension(extension)) {
        return getExtension(extension)
    }
    return null
}

fun <M : GeneratedMessageLite.ExtendableMessage<M>, T> GeneratedMessageLite.ExtendableMessage<M>.getRepeatedExtensionOrNull(
    extension: GeneratedMessageLite.GeneratedExtension<M, List<T>>,
    index: Int
): T? {
    // An index at or past the element count gives null; with 2 elements, index 2 returns null.
    if (index < getExtensionCount(extension)) {
        return getExtension(extension, index)
    }
    return null
}
