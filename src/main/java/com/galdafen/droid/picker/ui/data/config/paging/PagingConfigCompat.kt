/*
 * Holds paging settings as a Parcelable value that can travel in a Parcel and be turned into an
 * androidx PagingConfig. The Builder gathers settings, derives default prefetch distance and
 * initial load size from the page size, and checks how the values combine before creating the
 * value. buildUpon seeds a new Builder from an existing value. writeToParcel and
 * CREATOR.createFromParcel share one fixed layout of six ints, with the boolean stored as 1 or 0.
 * Checks run only in build(); the constructor and createFromParcel accept values as given.
 */
package com.galdafen.droid.picker.ui.data.config.paging

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.paging.PagingConfig

/**
 * Property order here is the order used both by the positional PagingConfig call in toPagingConfig
 * and by the parcel layout.
 */
@Keep
data class PagingConfigCompat(
    val pageSize: Int,
    @IntRange(from = 0)
    val prefetchDistance: Int,
    val enablePlaceholders: Boolean = true,
    @IntRange(from = 1)
    val initialLoadSize: Int,
    @IntRange(from = 2)
    val maxSize: Int,
    val jumpThreshold: Int
) : Parcelable {

    class Builder {
        private var pageSize: Int = 50
        private var enablePlaceholders = true
        // Int.MAX_VALUE leaves the size unbounded
        private var maxSize = Int.MAX_VALUE
        // Int.MIN_VALUE disables jumping
        private var jumpThreshold = Int.MIN_VALUE

        // Unset values fall back to defaults computed in build()
        private var prefetchDistance: Int? = null
        private var initialLoadSize: Int? = null

        constructor()

        /**
         * Copies resolved values, so prefetchDistance and initialLoadSize are no longer unset: on
         * a Builder made from a value with pageSize 50, calling setPageSize(20) and then build()
         * keeps prefetch 150 instead of deriving 60.
         */
        constructor(pagingConfigCompat: PagingConfigCompat) {
            pageSize = pagingConfigCompat.pageSize
            prefetchDistance = pagingConfigCompat.prefetchDistance
            enablePlaceholders = pagingConfigCompat.enablePlaceholders
            initialLoadSize = pagingConfigCompat.initialLoadSize
            maxSize = pagingConfigCompat.maxSize
            jumpThreshold = pagingConfigCompat.jumpThreshold
        }

        fun build(): PagingConfigCompat {
            // A negative or unset distance becomes three pages, e.g. -1 with pageSize 50 gives
            // 150; an explicit 0 is kept.
            val prefetchDistance: Int = this@Builder.prefetchDistance?.takeIf { it >= 0 }
                ?: pageSize * 3

            val enablePlaceHolders = this.enablePlaceholders

            // This fails only when prefetch is 0 and placeholders are off; prefetch is 0 either
            // when set to 0 explicitly or when pageSize is 0.
            require(enablePlaceHolders || prefetchDistance != 0) {
                ("Placeholders and prefetch are the only ways to trigger loading of more data in" +
                        " PagingData, so either placeholders must be enabled, or prefetch distance must" +
                        " be > 0.")
            }

            // A bounded maxSize must hold a page plus the prefetch distance on each side.
            val maxSize = this@Builder.maxSize
            // With pageSize 50 and prefetch 150, any maxSize other than Int.MAX_VALUE must be at
            // least 350.
            require(maxSize == Int.MAX_VALUE || maxSize >= pageSize + prefetchDistance * 2) {
                ("Maximum size must be at least pageSize + 2*prefetchDist, pageSize=$pageSize," +
                        " prefetchDist=$prefetchDistance, maxSize=${this@Builder.maxSize}")
            }

            val jumpThreshold = this@Builder.jumpThreshold
            // Zero and any negative value other than Int.MIN_VALUE are rejected.
            require(jumpThreshold == Int.MIN_VALUE || jumpThreshold > 0) {
                "jumpThreshold must be positive to enable jumps or COUNT_UNDEFINED to disable jumping.".toString()
            }

            val pageSize = pageSize
            // An unset or non-positive size becomes three pages, e.g. pageSize 50 gives 150.
            val initialLoadSize = initialLoadSize?.takeIf { it > 0 }
                ?: pageSize * 3

            // Arguments are positional and must stay in the constructor's order.
            return PagingConfigCompat(
                pageSize,
                prefetchDistance,
                enablePlaceHolders,
                initialLoadSize,
                maxSize,
                jumpThreshold
            )
        }

        fun setInitialLoadSize(initialLoadSize: Int) = this.apply {
            this.initialLoadSize = initialLoadSize
        }

        fun setPageSize(pageSize: Int) = this.apply {
            this.pageSize = pageSize
        }

        fun setEnablePlaceholders(enablePlaceholders: Boolean) = this.apply {
            this.enablePlaceholders = enablePlaceholders
        }

        fun setPrefetchDistance(prefetchDistance: Int) = this.apply {
            this.prefetchDistance = prefetchDistance
        }
    }

    fun buildUpon() = Builder(this)

    /**
     * Values pass through unchanged and by position, in the order of PagingConfig's constructor
     * parameters.
     */
    fun toPagingConfig(): PagingConfig =
        PagingConfig(
            pageSize,
            prefetchDistance,
            enablePlaceholders,
            initialLoadSize,
            maxSize,
            jumpThreshold
        )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel exactly, since a Parcel holds
     * no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(pageSize)
            writeInt(prefetchDistance)
            writeInt(if (enablePlaceholders) 1 else 0)
            writeInt(initialLoadSize);
            writeInt(maxSize)
            writeInt(jumpThreshold)
        }
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<PagingConfigCompat> {
        override fun createFromParcel(parcel: Parcel): PagingConfigCompat {
            return PagingConfigCompat(
                pageSize = parcel.readInt(),
                prefetchDistance = parcel.readInt(),
                enablePlaceholders = parcel.readInt() != 0,
                initialLoadSize = parcel.readInt(),
                maxSize = parcel.readInt(),
                jumpThreshold = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<PagingConfigCompat?> {
            return arrayOfNulls(size)
        }
    }
}
