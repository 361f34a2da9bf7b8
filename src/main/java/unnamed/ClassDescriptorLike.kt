/*
 * Declares an interface that is both a declaration and a classifier descriptor, adding a member
 * scope, a name-filtered lookup of contributed declarations and a collection of superclasses of
 * the same interface type.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

private typealias DeclarationItem = DeclarationDescriptor
private typealias ClassifierItem = ClassifierDescriptor

interface ClassDescriptorLike : DeclarationItem, ClassifierItem {
    val unsubstitutedMemberScope: MemberScope

    fun getContributedDescriptors(nameFilter: (Name) -> Boolean): Collection<DeclarationDescriptor>

    val superclasses: Collection<ClassDescriptorLike>
}
