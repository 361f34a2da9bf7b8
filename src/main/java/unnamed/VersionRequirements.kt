/*
 * Holds a table's version requirements as a list indexed by id, and shares one empty instance for
 * tables with no entries.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf

class VersionRequirements private constructor(
    private val requirements: List<ProtoBuf.VersionRequirement>
) {

    fun getRequirement(id: Int): ProtoBuf.VersionRequirement? {
        // Any id outside the list, including a negative one, returns null instead of throwing.
        return requirements.getOrNull(id)
    }

    companion object {
        private val EMPTY = VersionRequirements(emptyList())

        val empty: VersionRequirements
            get() = EMPTY

        fun create(table: ProtoBuf.VersionRequirementTable): VersionRequirements {
            if (table.requirementCount == 0) {
                return empty
            }

            val list = table.requirementList

            return VersionRequirements(
                list
            )
        }
    }
}
