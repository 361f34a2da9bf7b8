package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.FindClassInModuleKt

class UByteValue(value: Byte) : ConstantValue<Byte>(value) {
    override fun getType(module: ModuleDescriptor): KotlinType {
        val uByteDescriptor = FindClassInModuleKt.a(module, kotlin.reflect.jvm.internal.impl.builtins.c.a.t0)
        // Returns an error type, never null, when the module has no UByte class.
        return uByteDescriptor?.defaultType ?: ErrorTypes.createErrorType("Unsigned type UByte not found")
    }

    /**
     * The signed byte prints as is: -1 gives "-1.toUByte()".
     */
    override fun toString(): String = "${value.toInt()}.toUByte()"
}
