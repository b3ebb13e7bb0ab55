/*
 * Carries a page request as a 1-based page number and page size plus optional extras, and crosses
 * process boundaries as a Parcelable. windowStartIndex gives the first item's index from an
 * explicit offset in the extras when one is present, otherwise from the page arithmetic.
 */
package com.galdafen.droid.picker.provider.paging.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class PagingInfo(
    val page: Int = 1,
    val pageSize: Int = 10,
    val extras: Bundle? = null
) : Parcelable {

    /**
     * Also runs inside createFromParcel, so a parcel holding a zero or negative value throws.
     */
    init {
        if (page <= 0 || pageSize <= 0)
            throw IllegalArgumentException("Page and page size must be greater than 0")
    }

    /**
     * Example: page 3 with size 10 gives 20, while an extra_offset of -5 gives 0 after clamping.
     */
    val windowStartIndex: Int by lazy {
        (extras?.takeIf { it.containsKey(EXTRA_OFFSET) }?.getInt(EXTRA_OFFSET) ?: (page - 1) * pageSize).coerceAtLeast(0)
    }

    override fun toString(): String {
        return "PagingInfo(page=$page, pageSize=$pageSize, extras=$extras, windowStartIndex=$windowStartIndex)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(page)
        parcel.writeInt(pageSize)
        parcel.writeBundle(extras)
    }

    companion object {
        const val EXTRA_OFFSET = "extra_offset"

        @JvmField
        val CREATOR: Parcelable.Creator<PagingInfo> = object : Parcelable.Creator<PagingInfo> {
            override fun createFromParcel(parcel: Parcel): PagingInfo {
                return PagingInfo(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readBundle(PagingInfo::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<PagingInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
