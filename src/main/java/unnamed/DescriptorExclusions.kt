package unnamed

import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt

fun isExcluded(dl: DeclarationDescriptor): Boolean = isExcludedDescriptor(dl)

/**
 * Excluded when the name from DescriptorUtilsKt.i is listed in ExcludedFqNames, or when the
 * descriptor carries its annotation.
 */
fun isExcludedDescriptor(dl: DeclarationDescriptor): Boolean {
    return ExcludedFqNames.names().contains(DescriptorUtilsKt.i(dl)) || dl.annotations.hasAnnotation(ExcludedFqNames.annotation())
}
