package app.util

import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.galdafen.droid.picker.provider.media.MediaFile
import java.util.UUID

internal class AudioData(
    override val uri: Uri,
    val duration: Long
) : MediaFile(UUID.randomUUID(),
    Color.BLACK,
    uri,
    "audio/*",
    false), Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; a missing uri becomes Uri.EMPTY instead
     * of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Uri>(Uri::class.java.classLoader)
            ?: Uri.EMPTY,
        parcel.readLong()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares only uri and duration, so a copy restored from a Parcel, which has a new UUID,
     * still equals the original; hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioData) return false

        if (uri != other.uri) return false
        if (duration != other.duration) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * uri.hashCode() + duration.hashCode()
    }

    override fun toString(): String {
        return "MyAudioData(uri=$uri, duration=$duration)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeLong(duration)
    }

    internal companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AudioData> =
            AudioDataCreator()
    }


    private class AudioDataCreator : Parcelable.Creator<AudioData> {
        override fun createFromParcel(parcel: Parcel): AudioData {
            return AudioData(parcel)
        }

        override fun newArray(size: Int): Array<AudioData?> {
            return arrayOfNulls(size)
        }
    }
}
