package unnamed

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

/**
 * Thin wrappers that pass this receiver first to ScopeRefiner, where the refinement happens.
 */
fun ScopeOwner.refinedMemberScope(
    typeSubstitution: TypeSubstitution,
    kotlinTypeRefiner: KotlinTypeRefiner
): MemberScope {
    return ScopeRefiner.memberScope(this, typeSubstitution, kotlinTypeRefiner)
}

fun ScopeOwner.refinedUnsubstitutedMemberScope(kotlinTypeRefiner: KotlinTypeRefiner): MemberScope {
    return ScopeRefiner.unsubstitutedMemberScope(this, kotlinTypeRefiner)
}
