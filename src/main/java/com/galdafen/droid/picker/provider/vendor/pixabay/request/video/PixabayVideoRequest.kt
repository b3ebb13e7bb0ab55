/*
 * Describes a Pixabay video search request that carries paging info and optional filters, turns
 * the filters into query parameters and can be written to and restored from an Android Parcel.
 * Query building adds a key only for a filter that is set, so null fields, a blank query and empty
 * sets stay out of the map. Parceling writes pagingInfo first and then every field in declaration
 * order, with each nullable one preceded by an int presence flag. CREATOR reads them back in the
 * same order, so the two must always change together. Builder copies an existing request's fields
 * and is reached through buildUpon.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.video

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayCategoryType
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayLanguage
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayOrder
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayVideoType

import paging.PagingRequest

@Keep
data class PixabayVideoRequest(
    override val pagingInfo: PagingInfo,
    /**
     * Search term. Not sent when blank.
     */
    val searchQuery: String?,
    /**
     * Retrieve an individual item by ID.
     */
    val id: Int?,
    /**
     * [PixabayLanguage] to compare searchQuery term against.
     */
    val languages: Set<PixabayLanguage>,
    /**
     * [PixabayVideoType]
     */
    val videoTypes: Set<PixabayVideoType>,
    /**
     * [PixabayCategoryType]
     */
    val category: PixabayCategoryType?,

    /**
     * [PixabayOrder]
     */
    val order: PixabayOrder?,
    /**
     * Accept only videos with a minimum width in pixels.
     */
    val minWidth: Int?,
    /**
     * Accept only videos with a minimum height in pixels.
     */
    val minHeight: Int?,
    /**
     * Select only editor's choice picks
     */
    val editorsChoice: Boolean?,
    /**
     * Sent as the "safesearch" flag.
     */
    val safeSearch: Boolean?
) : PagingRequest(pagingInfo) {

    /**
     * Runs with the map being filled as its receiver and writes one entry per filter that holds a
     * value.
     */
    override fun MutableMap<String, String>.onBuildQueryMap() {
        // isNullOrBlank also smart-casts searchQuery to non-null for the assignment, and a query
        // of only spaces is dropped just like null.
        if (!searchQuery.isNullOrBlank()) {
            this["q"] = searchQuery
        }

        if (id != null) {
            this["id"] = id.toString()
        }

        if (languages.isNotEmpty()) {
            // Several languages share one comma-joined key, using each enum's query value in the
            // set's iteration order.
            this["lang"] = languages.joinToString(",") { it.value }
        }

        if (videoTypes.isNotEmpty()) {
            // For example, videoTypes {FILM, ANIMATION} gives video_type = "film,animation".
            this["video_type"] = videoTypes.joinToString(",") { it.value }
        }

        category?.let {
            this["category"] = it.value
        }

        order?.let {
            this["order"] = it.value
        }

        minWidth?.let {
            this["min_width"] = it.toString()
        }

        minHeight?.let {
            this["min_height"] = it.toString()
        }

        editorsChoice?.let {
            // Boolean.toString yields "true" or "false", so false is written into the map
            // explicitly while null leaves the key out.
            this["editors_choice"] = it.toString()
        }

        safeSearch?.let {
            this["safesearch"] = it.toString()
        }


    }

    /**
     * No file descriptors are written, so the flags value is 0.
     */
    override fun describeContents(): Int = 0

    /**
     * The order of writes here is the format that CREATOR reads back; adding, removing or
     * reordering a write without the matching read shifts every later field.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // pagingInfo comes first, and CREATOR reads it with PagingInfo.CREATOR at the same
        // position.
        pagingInfo.writeToParcel(out, flags)
        out.writeString(searchQuery)

        // Each nullable value is written as a presence int, either 0 for null or 1 followed by the
        // value, so id 42 becomes 1, 42 and null becomes just 0.
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(id)
        }

        // Sets are written as a count followed by each enum's constant name rather than its query
        // value. Renaming a constant therefore breaks reading parcels written before the rename,
        // while changing a query value does not.
        out.writeInt(languages.size)
        languages.forEach {
            out.writeString(it.name)
        }

        out.writeInt(videoTypes.size)
        videoTypes.forEach {
            out.writeString(it.name)
        }

        if (category == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(category.name)
        }

        if (order == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(order.name)
        }


        if (minWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(minWidth)
        }

        if (minHeight == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(minHeight)
        }


        if (editorsChoice == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // A Boolean takes two ints when present: true gives 1, 1 and false gives 1, 0.
            out.writeInt(if (editorsChoice) 1 else 0)
        }


        if (safeSearch == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (safeSearch) 1 else 0)
        }
    }

    /**
     * Holds mutable copies of a request's fields, defaulting to a default-constructed PagingInfo
     * and no filters.
     */
    class Builder() {

        /**
         * Copies each field of the given request. The sets are added into the builder's own
         * LinkedHashSets, so later changes to them leave the request's sets untouched.
         */
        constructor(request: PixabayVideoRequest) : this() {
            this.pagingInfo = request.pagingInfo
            this.searchQuery = request.searchQuery
            this.id = request.id
            this.languages.addAll(request.languages)
            this.videoTypes.addAll(request.videoTypes)
            this.category = request.category
            this.order = request.order
            this.minWidth = request.minWidth
            this.minHeight = request.minHeight
            this.editorsChoice = request.editorsChoice
            this.safeSearch = request.safeSearch
        }

        private var pagingInfo: PagingInfo = PagingInfo()
        private var searchQuery: String? = null
        private var id: Int? = null
        /**
         * LinkedHashSet keeps insertion order, which decides the order of the comma-joined values
         * in the query.
         */
        private val languages: LinkedHashSet<PixabayLanguage> = LinkedHashSet()
        private val videoTypes: LinkedHashSet<PixabayVideoType> = LinkedHashSet()
        private var category: PixabayCategoryType? = null
        private var order: PixabayOrder? = null
        private var minWidth: Int? = null
        private var minHeight: Int? = null
        private var editorsChoice: Boolean? = null
        private var safeSearch: Boolean? = null

    }

    /**
     * Starts a Builder preloaded with this request's fields.
     */
    fun buildUpon() = Builder(this)

    companion object {
        // @JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism
        // looks up by name.
        @JvmField
        val CREATOR: Parcelable.Creator<PixabayVideoRequest> = object : Parcelable.Creator<PixabayVideoRequest> {
            // Reads the fields in exactly the order writeToParcel wrote them.
            override fun createFromParcel(parcel: Parcel): PixabayVideoRequest {
                val pagingInfo = PagingInfo.CREATOR.createFromParcel(parcel)
                val searchQuery = parcel.readString()

                // A 0 flag means null and no value follows; otherwise the next int is the value.
                val id = if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                }

                val languagesSize = parcel.readInt()

                // The count read from the parcel sets the initial capacity, and the loop then
                // reads that many names.
                val languages = LinkedHashSet<PixabayLanguage>(languagesSize)


                for (i in 0 until languagesSize) {
                    // valueOf maps the stored constant name back to the enum and throws
                    // IllegalArgumentException for an unknown name; !! throws if the string read
                    // is null.
                    languages.add(PixabayLanguage.valueOf(parcel.readString()!!))
                }

                val videoTypeSize = parcel.readInt()

                val videoTypes = LinkedHashSet<PixabayVideoType>(videoTypeSize)

                for (i in 0 until videoTypeSize) {
                    videoTypes.add(PixabayVideoType.valueOf(parcel.readString()!!))
                }

                val category =
                    if (parcel.readInt() == 0) null else PixabayCategoryType.valueOf(parcel.readString()!!)

                val order =
                    if (parcel.readInt() == 0) null else PixabayOrder.valueOf(parcel.readString()!!)

                val minWidth =
                    if (parcel.readInt() == 0) null else parcel.readInt()

                val minHeight =
                    if (parcel.readInt() == 0) null else parcel.readInt()

                // The second int is the Boolean itself, and any nonzero value reads as true.
                val editorsChoice =
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0

                val safeSearch =
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0

                return PixabayVideoRequest(
                    pagingInfo,
                    searchQuery,
                    id,
                    languages,
                    videoTypes,
                    category,
                    order,
                    minWidth,
                    minHeight,
                    editorsChoice,
                    safeSearch
                )
            }

            // Required by Parcelable.Creator for typed arrays; every slot starts as null.
            override fun newArray(size: Int): Array<PixabayVideoRequest?> =
                arrayOfNulls(size)
        }
    }
}
