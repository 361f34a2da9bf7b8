package unnamed

/**
 * Returns null when the repository has no entry for the id.
 */
fun ClassRepository.findClass(classId: ClassId): KotlinJvmBinaryClass? = lookup(classId)?.binaryClass

fun ClassRepository.findClassByJavaClass(javaClass: JavaClass): KotlinJvmBinaryClass? {
    return lookup(javaClass)?.binaryClass
}
