package unnamed

/**
 * A class-like declaration that exposes its member scope and its direct superclasses.
 */
interface ClassDescriptorLike : DeclarationItem, ClassifierItem {
    val unsubstitutedMemberScope: MemberScope

    fun getContributedDescriptors(nameFilter: (Name) -> Boolean): Collection<DeclarationDescriptor>

    val superclasses: Collection<ClassDescriptorLike>
}
