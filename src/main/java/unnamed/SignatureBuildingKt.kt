package unnamed

import kotlin.reflect.jvm.internal.impl.load.kotlin.SignatureBuildingComponents

/**
 * Joins the class's internal name and the given JVM descriptor through signature.
 */
fun SignatureBuildingComponents.buildClassSignature(classDescriptor: ClassDescriptorInfo, jvmDescriptor: String): String
    = signature(ClassNames.internalNameOf(classDescriptor), jvmDescriptor)
