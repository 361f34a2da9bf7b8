/*
 * Declares a classifier contract that also exposes its containing module and member scope, and
 * narrows the type-constructor getter inherited from ClassifierDescriptor.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor

interface ClassDescriptorBase : ClassifierDescriptor {
  fun getContainingModule(): ModuleDescriptor
  override fun getTypeConstructor(): TypeConstructor
  fun getMemberScope(): MemberScope
}
