/*
 * Describes which media list to load: either a given MediaCollection or a text search, each with
 * an optional Bundle of extras, and makes both Parcelable. Each subclass writes its main value and
 * then the bundle, and its CREATOR reads them back in that order, so changing the order on one
 * side alone corrupts the read.
 */
package com.galdafen.droid.picker.ui.fragment.collection.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.media.MediaCollection

sealed class MediaListRequest(
    private val extras: Bundle?
) : Parcelable {

    /**
     * Bundle does not override equals, so two Collection requests are equal only when they share
     * the same extras instance or both have none.
     */
    @Keep
    data class Collection(
        val collection: MediaCollection,
        val extras: Bundle? = null
    ) : MediaListRequest(extras) {

        companion object CREATOR : Parcelable.Creator<Collection> {
            /**
             * Unlike CollectionState, the collection is required here: a parcel holding a null
             * collection makes the !! throw NullPointerException.
             */
            override fun createFromParcel(parcel: Parcel): Collection {
                return Collection(
                    parcel.readParcelable<MediaCollection>(Collection::class.java.classLoader)!!,
                    parcel.readBundle(Collection::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Collection?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(collection, flags)
            parcel.writeBundle(extras)
        }
    }

    /**
     * C is not stored, so a parceled copy always comes back as SearchQuery.
     */
    @Keep
    data class SearchQuery(
        val query: String,
        val extras: Bundle? = null
    ) : MediaListRequest(extras) {

        companion object CREATOR : Parcelable.Creator<SearchQuery> {
            override fun createFromParcel(parcel: Parcel): SearchQuery {
                return SearchQuery(
                    parcel.readString()!!,
                    parcel.readBundle(SearchQuery::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<SearchQuery?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The query is a non-null String, so the readString()!! in createFromParcel holds for
            // any parcel written by this method.
            parcel.writeString(query)
            parcel.writeBundle(extras)
        }
    }
}
