package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt

class EnumValue(name: Name?, val value: Enum<*>) : AnnotationArgument(name), SourceConfig {

    /**
     * Enum constants with a body are anonymous subclasses, so the enclosing enum class is used.
     */
    override val config: ClassId
        get() = ReflectClassUtilKt.a(value.javaClass.let { enumClass ->
            if (enumClass.isEnum) enumClass else enumClass.enclosingClass
        })

    override val dispatcher: Name
        get() = Name.g(value.name)
}
