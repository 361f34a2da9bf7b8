package unnamed

class TypeValue(value: TypeHolder) : ConstantValue<TypeHolder>(value) {
    /**
     * The module argument plays no part; the type comes from the held value.
     */
    override fun getType(module: ModuleDescriptor): KotlinType {
        return getValue().getType()
    }
}
