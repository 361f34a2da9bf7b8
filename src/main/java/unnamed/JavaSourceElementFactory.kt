/*
 * Wraps reflection-backed Java elements as source elements that always report no containing file.
 * transform casts its input to ReflectJavaElement, so any other JavaElement type makes it throw
 * ClassCastException.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.SourceFile
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectJavaElement
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement

private typealias JavaElementSource = kotlin.reflect.jvm.internal.impl.load.java.sources.JavaSourceElement
private typealias RuntimeJavaElement = ReflectJavaElement

object JavaSourceElementFactory : SourceElementFactory {
    override fun transform(javaElement: JavaElement): JavaElementSource {
        return JavaSourceElement(javaElement as RuntimeJavaElement)
    }

    class JavaSourceElement(private val javaElement: RuntimeJavaElement) : JavaElementSource {
        override fun getContainingFile(): SourceFile = SourceFile.NO_SOURCE_FILE

        override fun getJavaElement(): RuntimeJavaElement = javaElement

        /**
         * The text is the wrapper's class name followed by the wrapped element's own text.
         */
        override fun toString(): String = JavaSourceElement::class.java.name + ": " + javaElement
    }
}
