package unnamed

import java.util.HashSet

import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

/**
 * Null as soon as any scope's classifier names are null; empty input gives an empty set.
 */
fun Iterable<MemberScope>.unionOfMemberScopes(): Set<Name>? {
    val result = HashSet<Name>()

    for (scope in this) {
        val scopeNames = scope.getClassifierNames() ?: return null

        result.addAll(scopeNames)
    }

    return result
}
