package unnamed

import java.util.HashSet

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

private typealias ul1 = kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Null as soon as any g() is null; empty input gives an empty set.
 */
fun Iterable<MemberScope>.unionOfMemberScopes(): Set<ul1>? {
    val result = HashSet<ul1>()

    for (scope in this) {
        val scopeNames = scope.getClassifierNames() ?: return null

        result.addAll(scopeNames)
    }

    return result
}
