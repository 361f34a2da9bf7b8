package unnamed

class LongConstant(value: Long) : ConstantValue<Long>(value) {
    override fun getType(module: ModuleDescriptor): SimpleType = module.builtIns.longType
    /**
     * Renders the value as Kotlin source, e.g. 5 gives "5.toLong()".
     */
    override fun toString(): String = "$value.toLong()"
}
