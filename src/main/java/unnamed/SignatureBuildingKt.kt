/*
 * Adds buildClassSignature to SignatureBuildingComponents. It computes a class descriptor's JVM
 * internal name with the default type mapping configuration, then passes that name and the JVM
 * descriptor to signature.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.load.kotlin.SignatureBuildingComponents
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.load.kotlin.DescriptorBasedTypeSignatureMappingKt
import kotlin.reflect.jvm.internal.impl.load.kotlin.TypeMappingConfigurationImpl

private typealias ClassDescriptorInfo = ClassDescriptor

fun SignatureBuildingComponents.buildClassSignature(classDescriptor: ClassDescriptorInfo, jvmDescriptor: String): String
    = signature(DescriptorBasedTypeSignatureMappingKt.computeInternalName(classDescriptor, TypeMappingConfigurationImpl.INSTANCE), jvmDescriptor)
