/*
 * Holds a set of boolean type flags plus up to three alternative flag sets keyed by variance, and
 * resolves them through projectVariance. When only outType is given, inType and invariantType copy
 * it through their default values, so one argument covers every variance. Most companion presets
 * point outType at DEFAULT, and withMutable makes a copy with mutable forced to true.
 */
package types.flags

import kotlin.reflect.jvm.internal.impl.types.Variance

/**
 * Set of type flags, with optional replacement flags chosen by the variance of an argument.
 */
class TypeFlags(
    val nullable: Boolean = true,
    val mutable: Boolean = true,
    val reified: Boolean = false,
    private val definitelyNotNull: Boolean = false,
    private val flexible: Boolean = false,
    private val outType: TypeFlags? = null,
    val markedNullable: Boolean = true,
    private val inType: TypeFlags? = outType,
    private val invariantType: TypeFlags? = outType,
    val notNull: Boolean = false,
) {
    companion object {
        val DEFAULT = TypeFlags()
        val DEFAULT_NULLABLE = TypeFlags(notNull = true)
        val MUTABLE = TypeFlags(mutable = true)
        /**
         * Only outType is set, so inType and invariantType also become DEFAULT; since it is not
         * reified, every variance projects to DEFAULT.
         */
        val OUT_DEFAULT = TypeFlags(nullable = false, mutable = false, outType = DEFAULT)
        /**
         * All three slots resolve to DEFAULT_NULLABLE, so projection always yields that preset.
         */
        val OUT_NULLABLE = TypeFlags(
            nullable = false,
            mutable = false,
            outType = DEFAULT_NULLABLE,
            notNull = true,
        )
        val OUT_MUTABLE = TypeFlags(
            nullable = false,
            mutable = true,
            outType = DEFAULT,
        )
        val DEFINITELY_NOT_NULL = TypeFlags(
            definitelyNotNull = true,
            outType = DEFAULT,
        )
        val REIFIED_NOT_NULL = TypeFlags(
            definitelyNotNull = true,
            outType = DEFAULT,
            markedNullable = false,
        )
        /**
         * With reflectVarianceProjection true, projectVariance returns REIFIED itself; with false
         * it returns DEFAULT.
         */
        val REIFIED = TypeFlags(
            nullable = false,
            mutable = false,
            reified = true,
            outType = DEFAULT,
        )
    }

    /**
     * Returns this unchanged only when reflectVarianceProjection is true and the flags are
     * reified; otherwise it picks inType for IN_VARIANCE, invariantType for INVARIANT and outType
     * for anything else, falling back to this when the chosen slot is null. Example: OUT_DEFAULT
     * with INVARIANT yields DEFAULT, because invariantType defaulted to outType, while DEFAULT has
     * no slots and returns itself.
     */
    fun projectVariance(
        effectiveVariance: Variance,
        reflectVarianceProjection: Boolean,
    ): TypeFlags {
        if (!reflectVarianceProjection || !reified) {
            return when (effectiveVariance) {
                Variance.IN_VARIANCE -> this.inType
                Variance.INVARIANT -> this.invariantType
                else -> this.outType
            } ?: this
        }
        return this
    }

    /**
     * Copies each constructor argument positionally except mutable, which is set to true; notNull
     * is not passed, so the copy takes its default of false.
     */
    fun withMutable(): TypeFlags = TypeFlags(
        nullable,
        true,
        reified,
        definitelyNotNull,
        flexible,
        outType,
        markedNullable,
        inType,
        invariantType,
    )
}
