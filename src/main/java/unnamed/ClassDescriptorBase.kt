package unnamed

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

/**
 * Class descriptor exposing its owning module, type constructor and member scope.
 */
interface ClassDescriptorBase : ClassifierDescriptor {
  fun getContainingModule(): ModuleDescriptor
  fun getTypeConstructor(): TypeConstructor
  fun getMemberScope(): MemberScope
}
