/*
 * Declares four per-class lookups. Each takes a DeclarationDescriptor and returns a collection:
 * constructor descriptors, nested-class names, functions of type e for a given Name, and class
 * descriptors for super interfaces. NoAdditionalMembers answers every lookup with an empty list,
 * so callers can pass it wherever nothing extra should be added.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as e
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Supplies additional members of a class; [NoAdditionalMembers] supplies none.
 */
interface ClassMembersProvider {

    /**
     * Despite the method name, the result holds ConstructorDescriptor objects, not names.
     */
    fun getConstructorNames(classDescriptor: DeclarationDescriptor): Collection<ConstructorDescriptor>

    fun getNestedClassNames(classDescriptor: DeclarationDescriptor): Collection<Name>

    fun getFunctions(name: Name, classDescriptor: DeclarationDescriptor): Collection<e>

    /**
     * Despite the method name, the result holds ClassDescriptor objects, not names.
     */
    fun getSuperInterfaceNames(classDescriptor: DeclarationDescriptor): Collection<ClassDescriptor>

    /**
     * A stateless singleton; each result comes from emptyList, so callers have nothing to iterate.
     */
    object NoAdditionalMembers : ClassMembersProvider {
        override fun getConstructorNames(classDescriptor: DeclarationDescriptor): Collection<ConstructorDescriptor> {
            return emptyList()
        }

        override fun getNestedClassNames(classDescriptor: DeclarationDescriptor): Collection<Name> {
            return emptyList()
        }

        override fun getFunctions(name: Name, classDescriptor: DeclarationDescriptor): Collection<e> {
            return emptyList()
        }

        override fun getSuperInterfaceNames(classDescriptor: DeclarationDescriptor): Collection<ClassDescriptor> {
            return emptyList()
        }
    }

}
