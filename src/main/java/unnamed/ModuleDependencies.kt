/*
 * Describes a module's dependencies: all of them, the direct ones, and friend modules held as a
 * set without duplicates.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.impl.ModuleDescriptorImpl

interface ModuleDependencies {
    val allDependencies: List<ModuleDescriptorImpl>
    val directDependencies: List<ModuleDescriptorImpl>
    val friendModules: Set<ModuleDescriptorImpl>
}
