/*
 * Constant value that holds a byte to be read as a UByte. It looks up UByte across the module's
 * dependencies and prints itself as a toUByte() call.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.FindClassInModuleKt
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils

class UByteValue(value: Byte) : ConstantValue<Byte>(value) {
    override fun getType(module: ModuleDescriptor): KotlinType {
        val uByteDescriptor = FindClassInModuleKt.findClassAcrossModuleDependencies(module, StandardNames.FqNames.uByte)
        // If UByte cannot be found, an error type of kind NOT_FOUND_UNSIGNED_TYPE is returned in
        // place of null.
        return uByteDescriptor?.defaultType ?: ErrorUtils.createErrorType(ErrorTypeKind.NOT_FOUND_UNSIGNED_TYPE, "UByte")
    }

    /**
     * Prints the signed byte's Int value, so a stored -1 renders as "-1.toUByte()".
     */
    override fun toString(): String = "${value.toInt()}.toUByte()"
}
