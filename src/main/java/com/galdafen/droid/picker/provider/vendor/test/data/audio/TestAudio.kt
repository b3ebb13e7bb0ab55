/*
 * Builds a parcelable test audio item. Its media-file id is a name-based UUID of collectionId and
 * position, or a UUID of position alone when there is no collection. writeToParcel writes only the
 * nine constructor values. AudioParcelCreator reads them back in the same order and rebuilds the
 * item through the constructor, which derives the superclass arguments again.
 */
package com.galdafen.droid.picker.provider.vendor.test.data.audio

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.media.MediaFile
import ids.IdGenerator
import playback.Playable
import preview.ThumbnailSource
import util.numberToUuid
import util.toNameUuid
import java.util.UUID

@Keep
data class TestAudio(
    override val title: String,
    override val section: String,
    override val position: Int,
    override val width: Int,
    override val height: Int,
    override val accentColor: Int,
    override val collectionId: UUID?,
    val duration: Long,
    val size: Long
) : MediaFile(
    collectionId?.run { "${collectionId}_$position".toNameUuid() } ?: numberToUuid(position),
    IdGenerator.next(),
    Uri.EMPTY,
    "audio/*",
    false
), ThumbnailSource, Playable {

    // Lazily exposes the duration constructor value as the playback duration, with no unit
    // conversion.
    override val durationInMs: Long by lazy {
        this.duration
    }

    override fun describeContents(): Int = 0

    // The write order here must match the read order in createFromParcel, since swapped Int or
    // Long writes would land in the wrong fields without error.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(section)
        parcel.writeInt(position)
        parcel.writeInt(width)
        parcel.writeInt(height)

        parcel.writeInt(accentColor)
        parcel.writeSerializable(collectionId)

        parcel.writeLong(duration)
        parcel.writeLong(size)
    }

    class AudioParcelCreator : Parcelable.Creator<TestAudio> {
        /**
         * Each !! throws if the parcel holds null where title or section is expected.
         */
        override fun createFromParcel(parcel: Parcel) = TestAudio(
            parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
            parcel.readInt(), parcel.readInt(),
            parcel.readInt(), parcel.readSerializable() as UUID?, parcel.readLong(),
            parcel.readLong()
        )

        override fun newArray(size: Int): Array<TestAudio?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TestAudio> = AudioParcelCreator()
    }
}
