/*
 * Models three states of a media collection, each holding an optional MediaCollection, and lets
 * them travel in a Parcel. Every subclass writes only its collection and not its own type. The
 * concrete subclass is chosen by whichever CREATOR reads the parcel, so reader and writer must
 * agree on it, as they do when the state itself goes through Parcel.writeParcelable and
 * readParcelable, which record and use the class name.
 */
package com.galdafen.droid.picker.ui.fragment.collection.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.media.MediaCollection

/**
 * The collection is open so each data subclass overrides it with its own constructor property,
 * which makes it part of that subclass's equals, hashCode and copy.
 */
sealed class CollectionState(open val collection: MediaCollection?) : Parcelable {

    @Keep
    data class Visible(override val collection: MediaCollection? = null) :
        CollectionState(collection) {

        companion object CREATOR : Parcelable.Creator<Visible> {
            /**
             * Rebuilds a Visible from the single nested parcelable. A null collection is written
             * as a null marker and reads back as null, so Visible(null) survives a round trip.
             */
            override fun createFromParcel(parcel: Parcel): Visible {
                return Visible(parcel.readParcelable(Visible::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<Visible?> {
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
     * Same layout as Visible, one nullable parcelable and nothing more, so Hidden and Visible
     * bytes differ only in the outer class name.
     */
    @Keep
    data class Hidden(override val collection: MediaCollection? = null) :
        CollectionState(collection) {

        companion object CREATOR : Parcelable.Creator<Hidden> {
            override fun createFromParcel(parcel: Parcel): Hidden {
                return Hidden(parcel.readParcelable(Hidden::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<Hidden?> {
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

    @Keep
    data class Unknown(override val collection: MediaCollection? = null) :
        CollectionState(collection) {

        companion object CREATOR : Parcelable.Creator<Unknown> {
            /**
             * Reads with Unknown's class loader, the same way as the other two states, and a null
             * collection stays null.
             */
            override fun createFromParcel(parcel: Parcel): Unknown {
                return Unknown(
                    parcel.readParcelable(Unknown::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Unknown?> {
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
}
