/*
 * Chains two type substitutions into one. Lookups try the first and fall back to the second.
 * Annotation filtering and top-level type preparation run through the first and then feed its
 * result to the second. The factory avoids wrapping when either side is empty.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.TypeProjection
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitution

class CompositeTypeSubstitution private constructor(
    private val first: TypeSubstitution,
    private val second: TypeSubstitution
) : TypeSubstitution() {

    /**
     * Approximation is requested if either side requests it, and the same holds for contravariant
     * approximation below.
     */
    override fun approximateCapturedTypes(): Boolean {
        return first.approximateCapturedTypes() || second.approximateCapturedTypes()
    }

    override fun approximateContravariantCapturedTypes(): Boolean {
        return first.approximateContravariantCapturedTypes() || second.approximateContravariantCapturedTypes()
    }

    override fun filterAnnotations(annotations: Annotations): Annotations {
        return second.filterAnnotations(first.filterAnnotations(annotations))
    }

    /**
     * A key mapped by both substitutions takes the first one's projection, and the second is
     * consulted only when the first returns null.
     */
    override fun get(key: KotlinType): TypeProjection? {
        return first[key] ?: second[key]
    }

    /**
     * Instances come only from compose, which returns the other side whenever one side is empty,
     * so a composite never wraps an empty substitution.
     */
    override fun isEmpty(): Boolean {
        return false
    }

    override fun prepareTopLevelType(topLevelType: KotlinType, position: Variance): KotlinType {
        return second.prepareTopLevelType(first.prepareTopLevelType(topLevelType, position), position)
    }

    companion object {
        @JvmStatic
        fun compose(first: TypeSubstitution, second: TypeSubstitution): TypeSubstitution {
            return when {
                // Composing with an empty substitution returns the non-empty one itself, with no
                // wrapper; if both are empty, the second is returned.
                first.isEmpty() -> second
                second.isEmpty() -> first
                else -> CompositeTypeSubstitution(first, second)
            }
        }
    }
}
