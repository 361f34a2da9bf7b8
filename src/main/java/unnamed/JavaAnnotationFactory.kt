package unnamed

import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaAnnotations

/**
 * Wraps the owner's annotations in LazyJavaAnnotations, which resolves them through the given
 * context.
 */
fun createLazyAnnotations(context: LazyJavaResolverContext, annotationsOwner: JavaAnnotationOwner): EnhancementAnnotations {
    return LazyJavaAnnotations(context, annotationsOwner)
}
