package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt
import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader
import kotlin.reflect.jvm.internal.impl.load.kotlin.header.ReadKotlinClassHeaderAnnotationVisitor

/**
 * A Kotlin class read through reflection. The private constructor means every instance carries a
 * parsed header.
 */
class RuntimeKotlinClass : KotlinJvmBinaryClass {
    val klass: Class<*>
    private val header: KotlinClassHeader

    private constructor(klass: Class<*>, header: KotlinClassHeader) {
        this.klass = klass
        this.header = header
    }

    override fun getClassHeader(): KotlinClassHeader {
        return this.header
    }

    /**
     * The byte array is not used; annotations are read from the loaded Class itself.
     */
    override fun loadClassAnnotations(visitor: AnnotationVisitor, bs: ByteArray?) {
        ReflectKotlinClassLoader.loadClassAnnotations(this.klass, visitor)
    }

    override fun visitMembers(visitor: MemberVisitor, bs: ByteArray?) {
        ReflectKotlinClassLoader.visitMembers(this.klass, visitor)
    }

    /**
     * Example: "a.b.Outer$Inner" gives "a/b/Outer$Inner.class", because '$' is left unchanged.
     */
    override fun getLocation(): String {
        return this.klass.name.replace('.', '/') + ".class"
    }

    /**
     * Identity rests on the wrapped Class alone, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other is RuntimeKotlinClass && this.klass == other.klass
    }

    override fun hashCode(): Int {
        return this.klass.hashCode()
    }

    override fun getClassId(): ClassId {
        return ReflectClassUtilKt.getClassId(this.klass)
    }

    override fun toString(): String {
        return RuntimeKotlinClass::class.java.name + ": " + this.klass
    }

    companion object Factory {
        /**
         * Returns null when the class annotations yield no Kotlin header, so callers must handle
         * classes without one.
         */
        fun loadFromClass(klass: Class<*>): RuntimeKotlinClass? {
            val builder = ReadKotlinClassHeaderAnnotationVisitor()
            ReflectKotlinClassLoader.loadClassAnnotations(klass, builder)
            val header = builder.createHeader()
            return if (header == null) null else RuntimeKotlinClass(klass, header)
        }
    }
}
