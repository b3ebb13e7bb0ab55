/*
 * Identifies a local collection either by a directory on disk or by a virtual collection, and
 * carries that choice across Android Parcels. Each subtype computes the shared id in its
 * superclass constructor call from its own fields, so the id is fixed at construction. For
 * Physical the id depends only on the directory path, so changing excludedTypes leaves it
 * unchanged. For Virtual the id comes from the className() result, the name and the query joined
 * with colons; for example, All() contributes "All:null". Each subtype writes and reads its own
 * fields in a matching fixed order through its CREATOR companion.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.collection.param

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import bcl.util.className
import bcl.util.toNameUuid
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.squareup.moshi.Json
import java.io.File
import java.util.UUID

/**
 * A Local Collection type
 *
 */
@Keep
sealed class LocalCollectionType(@Json(name = "id") val id: UUID) : Parcelable {
    /**
     * A Physical collection type
     *
     * @property directory the directory to use as a collection
     * @property excludedTypes the file types in the root directory to exclude from display
     * @constructor Create Physical collection type
     */
    @Keep
    data class Physical(
        @Json(name = "directory")
        val directory: File,
        @Json(name = "excluded_types")
        val excludedTypes: Set<MediaType>
    ) : LocalCollectionType(directory.path.toNameUuid()) {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                // The order is directory, then the count, then one enum name per type.
                // createFromParcel reads them back in exactly this order, so both sides must
                // change together.
                writeSerializable(directory)
                writeInt(excludedTypes.size)
                excludedTypes.forEach {
                    writeString(it.name)
                }

            }
        }

        companion object CREATOR : Parcelable.Creator<Physical> {
            override fun createFromParcel(parcel: Parcel): Physical {
                with(parcel) {
                    val directory = readSerializable() as File
                    val size = readInt()
                    // LinkedHashSet keeps the order in which the names were written. valueOf below
                    // throws for a name that MediaType no longer has, and readString()!! throws if
                    // a null was read.
                    val types = LinkedHashSet<MediaType>(size)
                    (0 until size).forEach { _ ->
                        types.add(MediaType.valueOf(readString()!!))
                    }
                    return Physical(directory, types)
                }
            }

            override fun newArray(size: Int): Array<Physical?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A Virtual collection type
     * @property collection the virtual collection type query
     * @constructor Create Virtual collection type
     */
    @Keep
    data class Virtual(
        @Json(name = "collection")
        val collection: LocalVirtualCollection
    ) : LocalCollectionType(
        "${collection.className()}:${collection.name}:${collection.query}".toNameUuid()
    ) {
        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeParcelable records the collection's concrete class, so readParcelable in
            // CREATOR can pick the matching LocalVirtualCollection subtype's CREATOR.
            parcel.writeParcelable(collection, flags)
        }

        companion object CREATOR : Parcelable.Creator<Virtual> {
            override fun createFromParcel(parcel: Parcel): Virtual =
                with(parcel) {
                    // The class loader of Virtual resolves the recorded class. The !! throws if
                    // the parcel held a null collection.
                    Virtual(readParcelable<LocalVirtualCollection>(Virtual::class.java.classLoader)!!)
                }

            override fun newArray(size: Int): Array<Virtual?> {
                return arrayOfNulls(size)
            }
        }
    }
}
