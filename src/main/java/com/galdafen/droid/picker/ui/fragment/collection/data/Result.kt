/*
 * Represents what was picked on a collection screen: a chosen MediaCollection, or a submitted
 * search query with optional extras. Both variants write their fields in declaration order and
 * read them back in the same order. The sealed interface lets a when over Result be checked for
 * exhaustiveness.
 */
package com.galdafen.droid.picker.ui.fragment.collection.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.media.MediaCollection

sealed interface Result : Parcelable {

    @Keep
    data class MediaCollectionResult(
        val collection: MediaCollection
    ) : Result {
        companion object CREATOR : Parcelable.Creator<MediaCollectionResult> {
            /**
             * The collection property is non-null, so a parcel whose collection slot holds null
             * makes the !! below throw.
             */
            override fun createFromParcel(parcel: Parcel): MediaCollectionResult {
                // The type argument is erased, so the result is rebuilt as
                // MediaCollectionResult with the concrete class read from the
                // parcel.
                return MediaCollectionResult(
                    collection = parcel.readParcelable(MediaCollectionResult::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<MediaCollectionResult?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(collection, flags)
        }
    }

    /**
     * Bundle does not override equals, so equality of two search results depends on sharing the
     * same extras instance.
     */
    @Keep
    data class MediaSearchResult(
        val searchQuery: String,
        val extras: Bundle?
    ) : Result {

        companion object CREATOR : Parcelable.Creator<MediaSearchResult> {
            /**
             * A null query string in the parcel makes readString()!! throw, since searchQuery
             * cannot be null.
             */
            override fun createFromParcel(parcel: Parcel): MediaSearchResult {
                return MediaSearchResult(
                    parcel.readString()!!,
                    parcel.readBundle(MediaSearchResult::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<MediaSearchResult?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(searchQuery)
            // writeBundle accepts null, and readBundle then returns null, so absent extras survive
            // the round trip.
            parcel.writeBundle(extras)
        }
    }
}
