/*
 * Wraps a Long as a constant whose type is the module's built-in Long type and whose text is the
 * number plus ".toLong()", so 5 prints as "5.toLong()".
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.types.SimpleType

class LongConstant(value: Long) : ConstantValue<Long>(value) {
    override fun getType(module: ModuleDescriptor): SimpleType = module.builtIns.longType
    override fun toString(): String = "$value.toLong()"
}
