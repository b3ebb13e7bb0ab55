/*
 * Builds the query parameters for a Pixabay image search and moves the request across Android
 * parcels. Null, empty or blank fields are left out of the query map, so only criteria that were
 * set reach the API. Set fields are joined with commas. writeToParcel writes a fixed sequence of
 * values, and CREATOR.createFromParcel must read them back in exactly that order. Adding, removing
 * or reordering a field means changing both methods together. buildUpon returns a Builder seeded
 * with copies of this request's fields.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.image

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayCategoryType
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayColor
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayImageType
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayLanguage
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayOrder

import paging.PagingRequest
import params.ImageOrientation

@Keep
data class PixabayImageRequest(
    override val pagingInfo: PagingInfo,
    val searchQuery: String?,
    val id: Int?,
    val languages: Set<PixabayLanguage>,
    val imageTypes: Set<PixabayImageType>,
    val colors: Set<PixabayColor>,
    val orientation: ImageOrientation?,
    val category: PixabayCategoryType?,
    val order: PixabayOrder?,
    val minWidth: Int?,
    val minHeight: Int?,
    val editorsChoice: Boolean?,
    val safeSearch: Boolean?,
) : PagingRequest(pagingInfo) {
    class Builder {
        private var pagingInfo: PagingInfo = PagingInfo()
        private var searchQuery: String? = null
        private var id: Int? = null
        /**
         * The sets are fixed builder-owned collections and are filled only through addAll, so a
         * copied request never shares its set instance with the builder.
         */
        private val languages = mutableSetOf<PixabayLanguage>()
        private val imageTypes = mutableSetOf<PixabayImageType>()
        private var colors = mutableSetOf<PixabayColor>()
        private var orientation: ImageOrientation? = null
        private var category: PixabayCategoryType? = null
        private var order: PixabayOrder? = null
        private var minWidth: Int? = null
        private var minHeight: Int? = null
        private var editorsChoice: Boolean? = null
        private var safeSearch: Boolean? = null

        /**
         * Creates a [Builder] initialized with values from an existing [request].
         *
         * @param request The existing [PixabayImageRequest] to copy.
         */
        constructor(request: PixabayImageRequest) {
            this.pagingInfo = request.pagingInfo
            this.searchQuery = request.searchQuery
            this.id = request.id
            // addAll copies the elements into the builder's own set, so later edits to the builder
            // leave the source request's sets as they were.
            this.languages.addAll(request.languages)
            this.imageTypes.addAll(request.imageTypes)
            this.colors.addAll(request.colors)
            this.orientation = request.orientation
            this.category = request.category
            this.order = request.order
            this.minWidth = request.minWidth
            this.minHeight = request.minHeight
            this.editorsChoice = request.editorsChoice
            this.safeSearch = request.safeSearch
        }

        constructor()
    }

    override fun describeContents(): Int = 0

    /**
     * Creates a new [Builder] initialized with the properties of this request.
     *
     * @return A new [Builder] instance.
     */
    fun buildUpon(): Builder = Builder(this)

    override fun MutableMap<String, String>.onBuildQueryMap() {
        // isNullOrBlank drops both null and whitespace-only text, so a query of "   " sends no "q"
        // key at all.
        if (!searchQuery.isNullOrBlank()) this["q"] = searchQuery
        id?.let { this["id"] = it.toString() }
        // Each set becomes a single comma-separated value built from the constants' value strings,
        // in the set's iteration order; an empty set omits the key.
        if (languages.isNotEmpty()) {
            this["lang"] =
                languages.joinToString(separator = ",") { it.value }
        }
        if (imageTypes.isNotEmpty()) {
            this["image_type"] =
                imageTypes.joinToString(separator = ",") { it.value }
        }
        if (colors.isNotEmpty()) {
            this["colors"] =
                colors.joinToString(separator = ",") { it.value }
        }
        orientation?.let { this["orientation"] = it.value }
        category?.let { this["category"] = it.value }
        order?.let { this["order"] = it.value }
        minWidth?.let { this["min_width"] = it.toString() }
        minHeight?.let { this["min_height"] = it.toString() }
        // Boolean.toString gives "true" or "false". A false value is still sent, because only null
        // skips the key.
        editorsChoice?.let { this["editors_choice"] = it.toString() }
        safeSearch?.let { this["safesearch"] = it.toString() }
    }

    companion object CREATOR : Parcelable.Creator<PixabayImageRequest> {
        override fun createFromParcel(source: Parcel): PixabayImageRequest {
            // Each argument consumes the parcel in the same order writeToParcel wrote it, so the
            // argument order here is part of the wire format.
            return PixabayImageRequest(
                PagingInfo.CREATOR.createFromParcel(source),
                source.readString(),
                if (source.readInt() == 0) null else source.readInt(),
                source.readInt().let { size ->
                    LinkedHashSet<PixabayLanguage>(size).apply {
                        // valueOf throws IllegalArgumentException if a written name no longer
                        // matches a constant.
                        repeat(size) { add(PixabayLanguage.valueOf(source.readString()!!)) }
                    }
                },
                source.readInt().let { size ->
                    LinkedHashSet<PixabayImageType>(size).apply {
                        repeat(size) { add(PixabayImageType.valueOf(source.readString()!!)) }
                    }
                },
                source.readInt().let { size ->
                    LinkedHashSet<PixabayColor>(size).apply {
                        repeat(size) { add(PixabayColor.valueOf(source.readString()!!)) }
                    }
                },
                if (source.readInt() == 0) null else ImageOrientation.valueOf(source.readString()!!),
                if (source.readInt() == 0) null else PixabayCategoryType.valueOf(source.readString()!!),
                if (source.readInt() == 0) null else PixabayOrder.valueOf(source.readString()!!),
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else source.readInt() != 0,
                if (source.readInt() == 0) null else source.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<PixabayImageRequest?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // Paging info goes first because createFromParcel hands the parcel to
            // PagingInfo.CREATOR before reading anything else.
            pagingInfo.writeToParcel(parcel, flags)
            // Parcel.writeString accepts null and readString returns it, so searchQuery needs no
            // separate presence flag.
            writeString(searchQuery)
            if (id == null) writeInt(0) else {
                writeInt(1)
                writeInt(id)
            }
            // Each set is written as a size prefix followed by one enum name per element, which
            // matches the repeat loops in createFromParcel.
            writeInt(languages.size)
            languages.forEach { writeString(it.name) }
            writeInt(imageTypes.size)
            imageTypes.forEach { writeString(it.name) }
            writeInt(colors.size)
            colors.forEach { writeString(it.name) }
            // Nullable fields are written as a 0/1 presence flag, followed by the value only when
            // the flag is 1. The reader checks the flag before reading a value.
            if (orientation == null) writeInt(0) else {
                writeInt(1)
                writeString(orientation.name)
            }
            if (category == null) writeInt(0) else {
                writeInt(1)
                writeString(category.name)
            }
            if (order == null) writeInt(0) else {
                writeInt(1)
                writeString(order.name)
            }
            if (minWidth == null) writeInt(0) else {
                writeInt(1)
                writeInt(minWidth)
            }
            if (minHeight == null) writeInt(0) else {
                writeInt(1)
                writeInt(minHeight)
            }
            if (editorsChoice == null) writeInt(0) else {
                writeInt(1)
                // The boolean is written as 1 or 0 after the presence flag. For example,
                // editorsChoice true produces 1, 1.
                writeInt(if (editorsChoice) 1 else 0)
            }
            if (safeSearch == null) writeInt(0) else {
                writeInt(1)
                writeInt(if (safeSearch) 1 else 0)
            }
        }
    }
}
