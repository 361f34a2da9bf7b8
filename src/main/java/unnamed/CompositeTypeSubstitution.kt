package unnamed

import kotlin.reflect.jvm.internal.impl.types.Variance

/**
 * Applies first and then second. Lookups prefer first, and second is asked only when first gives
 * null.
 */
class CompositeTypeSubstitution private constructor(
    private val first: TypeSubstitution,
    private val second: TypeSubstitution
) : TypeSubstitution() {

    override fun hasCapturedTypes(): Boolean {
        return first.hasCapturedTypes() || second.hasCapturedTypes()
    }

    override fun hasStarProjections(): Boolean {
        return first.hasStarProjections() || second.hasStarProjections()
    }

    override fun filterAnnotations(annotations: Annotations): Annotations {
        return second.filterAnnotations(first.filterAnnotations(annotations))
    }

    override fun get(key: KotlinType): TypeProjection? {
        return first[key] ?: second[key]
    }

    override fun isEmpty(): Boolean {
        // Never empty, since compose keeps an empty part out of a composite.
        return false
    }

    override fun substituteTopLevel(topLevelType: KotlinType, position: Variance): KotlinType {
        // Order matters: second sees what first produced.
        return second.substituteTopLevel(first.substituteTopLevel(topLevelType, position), position)
    }

    companion object {
        @JvmStatic
        fun compose(first: TypeSubstitution, second: TypeSubstitution): TypeSubstitution {
            return when {
                // An empty side is dropped, so no composite is ever built from one.
                first.isEmpty() -> second
                second.isEmpty() -> first
                else -> CompositeTypeSubstitution(first, second)
            }
        }
    }
}
