package unnamed

import java.lang.annotation.Annotation
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt

/**
 * Companion object extends the factory, so AnnotationArgument.create(value, name) can be called
 * directly.
 */
abstract class AnnotationArgument(override val name: Name?) : JavaAnnotationArgument {
    companion object : AnnotationArgumentFactory()

    open class AnnotationArgumentFactory {
        fun create(value: Any, name: Name?): AnnotationArgument {
            // The enum check runs before the when, so enum entries with their own bodies are also
            // read as enum values.
            return if (ReflectClassUtilKt.isEnumClassOrSpecializedEnumEntryClass(value.javaClass))
                EnumValue(name, value as Enum<*>)
            else
                when (value) {
                    is Annotation -> AnnotationValue(name, value)
                    is Array<*> -> ArrayValue(name, value)
                    is Class<*> -> ClassValue(name, value)
                    else -> ConstantValue(name, value)
                }
        }
    }
}
