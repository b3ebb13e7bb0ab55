/*
 * Models the outcome of a network operation as a Parcelable: Success holds a result Uri and Failed
 * holds an optional Throwable. Each subtype has its own CREATOR, which reads fields in the same
 * order as its writeToParcel writes them.
 */
package com.galdafen.droid.common.network.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

sealed interface Status : Parcelable {

    @Keep
    data class Success(val uri: Uri) : Status {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                // writeParcelable stores the Uri together with its class name, which is why the
                // read side has to pass a class loader to rebuild it.
                writeParcelable(uri, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Success> {

            override fun createFromParcel(source: Parcel): Success {
                return source.run {
                    Success(
                        uri = readParcelable<Uri>(Success::class.java.classLoader)!!
                    )
                }
            }

            override fun newArray(size: Int): Array<Success?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class Failed(
        val cause: Throwable? = null
    ) : Status {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                // The Throwable goes through Java serialization, so a null cause is written as
                // null and comes back as null through the cast to Throwable?.
                writeSerializable(cause)
            }
        }

        companion object CREATOR : Parcelable.Creator<Failed> {

            override fun createFromParcel(source: Parcel): Failed {
                return source.run {
                    Failed(
                        cause = readSerializable() as Throwable?
                    )
                }
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

}
