/*
 * An immutable bundle of nullability, projection, reification, flexibility and raw flags, with
 * optional per-variance bound flags that forVariance chooses between. The companion holds preset
 * combinations.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.Variance

/**
 * inVarianceBound and invariantBound default to bound, so a single bound serves every variance
 * unless one is overridden.
 */
class TypeFlags(
    val isNullable: Boolean = true, val isNotNull: Boolean = true,
    val isProjected: Boolean = false, val isStarProjection: Boolean = false,
    val isReified: Boolean = false, val bound: TypeFlags? = null,
    val isFlexible: Boolean = true,
    private val inVarianceBound: TypeFlags? = bound, private val invariantBound: TypeFlags? = bound,
    val isRaw: Boolean = false
) {

    /**
     * A projected instance used with out-type variance returns itself. Otherwise IN_VARIANCE uses
     * inVarianceBound, INVARIANT uses invariantBound, and any other variance uses bound.
     */
    fun forVariance(effectiveVariance: Variance, useOutTypeVariance: Boolean): TypeFlags {
        return if (useOutTypeVariance && isProjected) {
            this
        } else {
            // Falls back to this instance when no bound is set for the variance
            when (effectiveVariance) {
                Variance.IN_VARIANCE -> inVarianceBound ?: this
                Variance.INVARIANT -> invariantBound ?: this
                else -> bound ?: this
            }
        }
    }

    /**
     * Copies the flags with isNotNull set to true; isRaw is not passed, so the copy takes its
     * default of false.
     */
    fun withNotNull(): TypeFlags {
        return TypeFlags(isNullable, true, isProjected, isStarProjection, isReified, bound, isFlexible, inVarianceBound, invariantBound)
    }

    companion object {
        @JvmField
        val DEFAULT = TypeFlags()
        @JvmField
        val DEFAULT_RAW = TypeFlags(isRaw = true)
        /**
         * isNotNull already defaults to true, so this preset carries the same flags as DEFAULT.
         */
        @JvmField
        val DEFAULT_NOT_NULL = TypeFlags(isNotNull = true)
        /**
         * Clears both nullability flags and uses DEFAULT as the bound for every variance.
         */
        @JvmField
        val WITH_BOUND = TypeFlags(isNotNull = false, isNullable = false, bound = DEFAULT)
        @JvmField
        val RAW_WITH_BOUND = TypeFlags(isNotNull = false, isNullable = false, isRaw = true, bound = DEFAULT_RAW)
        @JvmField
        val NOT_NULL_WITH_BOUND = TypeFlags(isNullable = false, bound = DEFAULT)
        @JvmField
        val STAR_PROJECTION_WITH_BOUND = TypeFlags(isStarProjection = true, bound = DEFAULT)
        @JvmField
        val STAR_PROJECTION_NOT_FLEXIBLE = TypeFlags(isStarProjection = true, bound = DEFAULT, isFlexible = false)
        @JvmField
        val PROJECTED_WITH_BOUND = TypeFlags(isNotNull = false, isNullable = false, isProjected = true, bound = DEFAULT)
    }
}
