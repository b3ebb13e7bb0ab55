package com.galdafen.droid.picker.provider.vendor.local.request.file.params

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * Sealed class representing a media file in the local storage.
 *
 * This can represent different types of media files such as images, videos,
 * or audio files. Each subclass can provide specific properties
 * relevant to that type of media.
 * @property uri The Uri of the media file.
 * @property title The title of the media file.
 * @property size The size of the media file.
 * @property mimeType The MIME type of the media file.
 */
@Keep
sealed class SampleLocalMediaFile(
    open val uri: Uri,
    open val title: String,
    open val size: Long,
    open val mimeType: String,
) : Parcelable {
    /**
     * Data class representing an image file.
     * @property uri The Uri of the image file.
     * @property title The title of the image file.
     * @property size The size of the image file.
     * @property mimeType The MIME type of the image file.
     * @property description The description associated with the image file.
     * @property width The width of the image.
     * @property height The height of the image.
     * @property orientation The orientation of the image.
     * @see SampleLocalMediaFile
     * @see Parcelable
     * @see Keep
     */
    @Keep
    data class Image(
        override val uri: Uri,
        override val title: String,
        override val size: Long,
        override val mimeType: String,
        val description: String,
        val width: Int,
        val height: Int,
        val orientation: Int,
    ) : SampleLocalMediaFile(uri, title, size, mimeType) {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SampleLocalMediaFile.Image> = ImageCreator()
        }

        /**
         * Returns a builder prefilled with every value of this image, keeping the same uri.
         */
        fun buildUpon(): SampleLocalMediaFile.Image.ImageBuilder {
            return SampleLocalMediaFile.Image.ImageBuilder(this)
        }

        /**
         * Zero because no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order here is the wire format that ImageCreator reads back; a new field must
         * be added at the same position on both sides, because Parcel carries no field names and a
         * shift misreads every later value.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(uri, flags)
            parcel.writeString(title)
            parcel.writeLong(size)
            parcel.writeString(mimeType)
            parcel.writeString(description)
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeInt(orientation)
        }
        /**
         * Builder holding the values of an [Image].
         * @property uri The Uri of the image file.
         * @property title The title of the image file.
         * @property size The size of the image file.
         * @property mimeType The MIME type of the image file.
         * @property description The description associated with the image file.
         * @property width The width of the image.
         * @property height The height of the image.
         * @property orientation The orientation of the image.
         * @see Image
         */

        class ImageBuilder(private val uri: Uri) {

            /**
             * Every field starts as null until set; only the uri is needed to create the builder.
             */
            private var title: String? = null
            private var size: Long? = null
            private var mimeType: String? = null
            private var description: String? = null
            private var width: Int? = null
            private var height: Int? = null
            private var orientation: Int? = null

            /**
             * Copies all fields from the image; the uri is a private val, so it cannot be changed
             * later on this builder.
             */
            constructor(image: SampleLocalMediaFile.Image) : this(image.uri) {
                title = image.title
                size = image.size
                mimeType = image.mimeType
                description = image.description
                width = image.width
                height = image.height
                orientation = image.orientation
            }

        }
        class ImageCreator:Parcelable.Creator<Image>{
            /**
             * Reads in exactly the order writeToParcel wrote. The uri, title, mimeType and
             * description must be non-null in the parcel, or the not-null assertions throw
             * NullPointerException.
             */
            override fun createFromParcel(parcel: Parcel) = Image(
                uri = parcel.readParcelable(SampleLocalMediaFile.Image::class.java.classLoader)!!,
                title = parcel.readString()!!,
                size = parcel.readLong(),
                mimeType = parcel.readString()!!,
                description = parcel.readString()!!,
                width = parcel.readInt(),
                height = parcel.readInt(),
                orientation = parcel.readInt(),
            )

            /**
             * The array elements start as null and are filled one by one during unparcelling.
             */
            override fun newArray(size: Int): Array<out Image?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Data class representing an audio file.
     * @property uri The Uri of the audio file.
     * @property title The title of the audio file.
     * @property size The size of the audio file.
     * @property mimeType The MIME type of the audio file.
     * @property duration The duration of the audio file.
     * @property album The album name associated with the audio file.
     * @property artist The artist name associated with the audio file.
     * @property composer The composer name associated with the audio file.
     * @property year The year of release of the audio file.
     * @see SampleLocalMediaFile
     * @see Parcelable
     * @see Keep
     */
    @Keep
    data class Audio(
        override val uri: Uri,
        override val title: String,
        override val size: Long,
        override val mimeType: String,
        val duration: Long,
        val album: String?,
        val artist: String?,
        val composer: String?,
        val year: Int?,
    ) : SampleLocalMediaFile(uri, title, size, mimeType) {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SampleLocalMediaFile.Audio> = AudioCreator()
        }

        fun buildUpon(): SampleLocalMediaFile.Audio.AudioBuilder {
            return SampleLocalMediaFile.Audio.AudioBuilder(this)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order here is the wire format that AudioCreator reads back; both sides must
         * change together.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(uri, flags)
            parcel.writeString(title)
            parcel.writeLong(size)
            parcel.writeString(mimeType)
            parcel.writeLong(duration)
            // Album, artist and composer may be null; writeString and readString carry a null
            // through the parcel unchanged.
            parcel.writeString(album)
            parcel.writeString(artist)
            parcel.writeString(composer)
            // A presence flag precedes the year
            if (year == null) {
                // A null year writes only the flag, so nothing else is written for the year and
                // the reader must not consume a second int. Example: a null year is the single int
                // 0, and 1999 is the ints 1 and 1999.
                parcel.writeInt(0)
            } else {
                // The reader checks only for zero, so any non-zero flag makes it read the next int
                // as the year.
                parcel.writeInt(1)
                parcel.writeInt(year)
            }
        }

        /**
         * Builder holding the values of an [Audio].
         * @property uri The Uri of the audio file.
         * @property title The title of the audio file.
         * @property size The size of the audio file.
         * @property mimeType The MIME type of the audio file.
         * @property duration The duration of the audio file.
         * @property album The album name associated with the audio file.
         * @property artist The artist name associated with the audio file.
         * @property composer The composer name associated with the audio file.
         * @property year The year of release of the audio file.
         * @see Audio
         */

        class AudioBuilder(private val uri: Uri) {

            private var title: String? = null
            private var size: Long? = null
            private var mimeType: String? = null
            private var duration: Long? = null
            private var album: String? = null
            private var artist: String? = null
            private var composer: String? = null
            private var year: Int? = null

            /**
             * Copies all fields from the audio, including null album, artist, composer and year.
             */
            constructor(audio: Audio) : this(audio.uri) {
                title = audio.title
                size = audio.size
                mimeType = audio.mimeType
                duration = audio.duration
                album = audio.album
                artist = audio.artist
                composer = audio.composer
                year = audio.year
            }
        }
        class AudioCreator:Parcelable.Creator<Audio>{
            /**
             * Reads in exactly the order writeToParcel wrote. The uri, title and mimeType must be
             * non-null in the parcel, or the not-null assertions throw NullPointerException. The
             * year is read from the flag first, then from a second int only when the flag is
             * non-zero.
             */
            override fun createFromParcel(parcel: Parcel) = Audio(
                uri = parcel.readParcelable(SampleLocalMediaFile.Audio::class.java.classLoader)!!,
                title = parcel.readString()!!,
                size = parcel.readLong(),
                mimeType = parcel.readString()!!,
                duration = parcel.readLong(),
                album = parcel.readString(),
                artist = parcel.readString(),
                composer = parcel.readString(),
                year = if(parcel.readInt()==0) null else parcel.readInt(),
            )

            override fun newArray(size: Int): Array<out Audio?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Data class representing a video file.
     * @property uri The Uri of the video file.
     * @property title The title of the video file.
     * @property size The size of the video file.
     * @property mimeType The MIME type of the video file.
     * @property duration The duration of the video file.
     * @property description The description associated with the video file.
     * @property width The width of the video.
     * @property height The height of the video.
     * @property orientation The orientation of the video.
     * @see SampleLocalMediaFile
     * @see Parcelable
     * @see Keep
     */
    @Keep
    
    data class Video(
        override val uri: Uri,
        override val title: String,
        override val size: Long,
        override val mimeType: String,
        val duration: Long,
        val description: String,
        val width: Int,
        val height: Int,
        val orientation: Int,
    ) : SampleLocalMediaFile(uri, title, size, mimeType) {

        companion object {
            /**
             * Exposed as a static Java field so the Parcelable machinery finds CREATOR by name.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SampleLocalMediaFile.Video> = VideoCreator()
        }

        fun buildUpon(): SampleLocalMediaFile.Video.VideoBuilder {
            return SampleLocalMediaFile.Video.VideoBuilder(this)
        }

        override fun describeContents(): Int {
            return 0;
        }

        /**
         * The write order here is the wire format that VideoCreator reads back; both sides must
         * change together.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(uri, flags)
            parcel.writeString(title)
            parcel.writeLong(size)
            parcel.writeString(mimeType)
            parcel.writeLong(duration)
            parcel.writeString(description)
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeInt(orientation)
        }

        /**
         * Builder holding the values of a [Video].
         * @property uri The Uri of the video file.
         * @property title The title of the video file.
         * @property size The size of the video file.
         * @property mimeType The MIME type of the video file.
         * @property duration The duration of the video file.
         * @property description The description associated with the video file.
         * @property width The width of the video.
         * @property height The height of the video.
         * @property orientation The orientation of the video.
         * @see Video
         */

        class VideoBuilder(private val uri: Uri) {

            private var title: String? = null
            private var size: Long? = null
            private var mimeType: String? = null
            private var duration: Long? = null
            private var description: String? = null
            private var width: Int? = null
            private var height: Int? = null
            private var orientation: Int? = null

            /**
             * Copies all fields from the video; the uri is a private val and stays fixed for this
             * builder.
             */
            constructor(video: Video) : this(video.uri) {
                title = video.title
                size = video.size
                mimeType = video.mimeType
                duration = video.duration
                description = video.description
                width = video.width
                height = video.height
                orientation = video.orientation
            }
        }
        class VideoCreator:Parcelable.Creator<Video>{
            /**
             * Reads in exactly the order writeToParcel wrote. The uri, title, mimeType and
             * description must be non-null in the parcel, or the not-null assertions throw
             * NullPointerException.
             */
            override fun createFromParcel(parcel: Parcel) = Video(
                uri = parcel.readParcelable(SampleLocalMediaFile.Video::class.java.classLoader)!!,
                title = parcel.readString()!!,
                size = parcel.readLong(),
                mimeType = parcel.readString()!!,
                duration = parcel.readLong(),
                description = parcel.readString()!!,
                width = parcel.readInt(),
                height = parcel.readInt(),
                orientation = parcel.readInt(),
            )

            override fun newArray(size: Int): Array<out Video?> {
                return arrayOfNulls(size)
            }

        }
    }

    companion object

}
