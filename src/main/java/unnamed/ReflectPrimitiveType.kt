package unnamed

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType
import kotlin.reflect.jvm.internal.impl.resolve.jvm.JvmPrimitiveType

/**
 * Reflection-backed primitive type; `void` has no primitive type.
 */
class ReflectPrimitiveType(override val reflectType: Class<*>) :
  ReflectType(), ReflectAnnotated {

  override val isPrimitive: Boolean = false

  override val annotations: Collection<ReflectAnnotation> = emptyList()

  /**
   * void maps to null; other classes are looked up by their JVM name, e.g. "int".
   */
  override val type: PrimitiveType? get() = if (reflectType == Void.TYPE) null
  else JvmPrimitiveType.get(reflectType.name).primitiveType
}
