/*
 * Models a paged request for Pixabay categories that can be sent across Android parcels. buildUpon
 * copies its fields into a Builder. writeToParcel and the CREATOR companion must use the same
 * field order: paging info, then a presence flag, then the category's enum name.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.category

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayCategoryType

import paging.PagingRequest

@Keep
data class PixabayCategoryRequest(
    override val pagingInfo: PagingInfo,
    val category: PixabayCategoryType?,
) : PagingRequest(pagingInfo) {
    class Builder() {
        /**
         * The default PagingInfo passes 1 and the number of PixabayCategoryType constants, so that
         * second value changes whenever constants are added or removed.
         */
        private var pagingInfo: PagingInfo = PagingInfo(1, PixabayCategoryType.entries.size)
        private var category: PixabayCategoryType? = null

        /**
         * Creates a [Builder] initialized with values from an existing [request].
         *
         * @param request The existing [PixabayCategoryRequest] to copy.
         */
        constructor(request: PixabayCategoryRequest) : this() {
            this.pagingInfo = request.pagingInfo
            this.category = request.category
        }
    }

    /**
     * Creates a new [Builder] initialized with the properties of this request.
     *
     * @return A new [Builder] instance.
     */
    fun buildUpon(): Builder {
        return Builder(this)
    }

    /**
     * Adds nothing to the query map, so the category is never sent as a query parameter through
     * this hook.
     */
    override fun MutableMap<String, String>.onBuildQueryMap() {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PixabayCategoryRequest> {
        override fun createFromParcel(source: Parcel): PixabayCategoryRequest {
            // A flag of 0 gives a null category; otherwise valueOf rebuilds the constant by name
            // and throws IllegalArgumentException for an unknown name.
            return PixabayCategoryRequest(
                PagingInfo.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else PixabayCategoryType.valueOf(
                    source.readString()!!,
                ),
            )
        }

        override fun newArray(size: Int): Array<PixabayCategoryRequest?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            pagingInfo.writeToParcel(this, flags)
            if (category == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(category.name)
            }
        }
    }
}
