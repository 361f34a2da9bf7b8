/*
 * Maps a Java structure element to a Java source element through a single-method interface that
 * can be written as a lambda; a null result is allowed.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.load.java.sources.JavaSourceElement
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement

private typealias TransformInput = JavaElement
private typealias TransformOutput = JavaSourceElement

/**
 * Transforms a [TransformInput] into a [TransformOutput].
 */
public fun interface SourceElementFactory {
    public fun transform(input: TransformInput): TransformOutput?
}
