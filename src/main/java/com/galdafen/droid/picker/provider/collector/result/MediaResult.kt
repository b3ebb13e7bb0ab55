/*
 * Wraps the outcome of a media query as a Parcelable value: either a Success carrying a total
 * count, a list of Media items and an optional Bundle, or a Failure carrying a Throwable. The
 * companion factories build each case. Each case has its own Parcelable.Creator, exposed through a
 * static CREATOR field, so Android can rebuild it from a Parcel. isSuccess and isFailure report
 * which case an instance is.
 */
package com.galdafen.droid.picker.provider.collector.result

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.log.stackTraceString
import com.galdafen.droid.picker.provider.media.Media

sealed class MediaResult : Parcelable {
    companion object {
        fun <M : Media> createSuccess(
            totalCount: Int,
            mediaList: List<M>,
            extras: Bundle? = null
        ): Success<M> = Success(totalCount, mediaList, extras)

        fun createFailure(throwable: Throwable): Failure<Media> = Failure(throwable)
    }

    @Keep
    data class Success<M : Media>(
        val totalCount: Int,
        val mediaList: List<M>,
        val extras: Bundle?
    ) : MediaResult() {
        override fun describeContents(): Int = 0
        /**
         * Fields are written as total count, list size, each item, then extras. SuccessCreator
         * must read them back in exactly this order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                writeInt(totalCount)
                writeInt(mediaList.size)
                mediaList.forEach { writeParcelable(it, flags) }
                writeBundle(extras)
            }
        }

        class SuccessCreator : Parcelable.Creator<Success<*>> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): Success<*> {
                return parcel.run {
                    val count = readInt()
                    val mediaList = mutableListOf<Media?>().also { list ->
                        repeat(readInt()) {
                            // Each item is read with this class's class loader, once per recorded
                            // size, so a recorded size of 3 gives three readParcelable calls.
                            list += readParcelable<Media>(Success::class.java.classLoader)
                        }
                    }
                    val extras = readBundle(Success::class.java.classLoader)
                    // The list is built as Media? while reading and then cast to List<Media>
                    // without a check.
                    Success(count, mediaList as List<Media>, extras)
                }
            }

            override fun newArray(size: Int): Array<Success<*>?> = arrayOfNulls(size)

        }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Success<*>> = SuccessCreator()
        }
    }

    @Keep
    data class Failure<M : Media>(val throwable: Throwable) : MediaResult() {
        override fun describeContents(): Int = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                // The Throwable is written as a Serializable, so FailureCreator rebuilds it by
                // deserializing rather than getting back the same instance.
                writeSerializable(throwable)
            }
        }

        /**
         * The text is the localized message and a newline when that message is non-null, followed
         * by the stack trace text.
         */
        override fun toString(): String {
            return buildString {
                throwable.localizedMessage?.let {
                    append(it)
                    append("\n")
                }
                append(throwable.stackTraceString)
            }
        }

        class FailureCreator : Parcelable.Creator<Failure<*>> {
            override fun createFromParcel(parcel: Parcel): Failure<*> {
                return parcel.run {
                    Failure<Media>(readSerializable() as Throwable)
                }
            }

            override fun newArray(size: Int): Array<Failure<*>?> = arrayOfNulls(size)

        }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Failure<*>> = FailureCreator()
        }
    }

    fun isFailure() = this is Failure<*>
    fun isSuccess() = this is Success<*>
}
