package unnamed

import java.io.InputStream

/**
 * Implementation of [KotlinClassFinder] based on regular Java reflection: classes are loaded through
 * the given [ClassLoader].
 *
 * Package streams are only provided for the built-ins package.
 */
class ReflectionClassFinder(val classLoader: ClassLoader) : KotlinClassFinder {
    /**
     * Shared by every getPackageStream call of this finder and looked up by built-ins file path.
     */
    private val cache: PackageStreamCache = PackageStreamCache()
    override fun findClass(javaClass: JavaClass): KotlinClassFinder.Result? {
        val className: String = javaClass.getFqName()?.asString()
            ?: // Fail fast: don't even touch the ClassLoader if this Java class has no FqName
            return null
        return findClassByName(className)
    }

    /**
     * The ClassId is converted with toRuntimeFqName before the class loader is asked for it by
     * name.
     */
    override fun findClass(classId: ClassId): KotlinClassFinder.Result? {
        return findClassByName(toRuntimeFqName(classId))
    }

    /**
     * Returns null when the class cannot be loaded or when RuntimeKotlinClass.create yields null
     * for it.
     */
    private fun findClassByName(name: String?): KotlinClassFinder.Result? {
        val klass: Class<*>? = loadClassOrNull(classLoader, name)
        return if (klass != null) {
            RuntimeKotlinClass.Companion.create(klass)?.let { KotlinClassFinder.Result.KotlinClass(it) }
        } else null
    }

    override fun getPackageStream(packageFqName: FqName): InputStream? {
        // Only the built-ins package is served, from the resource cache
        return if (!packageFqName.startsWith(kotlin.reflect.jvm.internal.impl.builtins.c.m)) {
            null
        } else cache.get(BuiltInsPaths.getFilePath(packageFqName))
    }
}
