package unnamed

import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeResolver

class LazyJavaResolverContext
    (
    val components: ResolverComponents,
    val typeParameterResolver: TypeParameterResolver,
    val delegateForDefaultTypeQualifiers: Lazy<DefaultTypeQualifiers?>
) {
    private val defaultTypeQualifiersDelegate: Lazy<DefaultTypeQualifiers?>
    val typeResolver: JavaTypeResolver

    val module: ModuleDescriptor
        get() = components.getModule()
    val storageManager: StorageManager
        get() = components.getStorageManager()
    // Read through the lazy delegate on each access; may be null.
    val defaultTypeQualifiers: DefaultTypeQualifiers?
        get() = defaultTypeQualifiersDelegate.getValue()

    // The delegate is assigned before typeResolver is built, since the resolver receives this
    // context while it is still being constructed.
    init {
        defaultTypeQualifiersDelegate = delegateForDefaultTypeQualifiers
        typeResolver = JavaTypeResolver(this, typeParameterResolver)
    }
}
