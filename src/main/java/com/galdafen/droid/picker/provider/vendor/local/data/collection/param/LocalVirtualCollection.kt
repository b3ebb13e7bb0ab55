/*
 * Defines five virtual collection kinds, All, Image, Video, Audio and Recent, each holding an
 * optional title and an optional VirtualQuery. Each kind takes its name from the title or, when
 * the title is null, from a fixed default. Each serializes itself with the same layout: the title
 * string, an int flag, then the query's own fields when the flag is 1. Each CREATOR reads these in
 * the same order. Only the raw title crosses the parcel, so the default name is applied again on
 * the receiving side.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.collection.param

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * name is the title or the subtype's default. For example, All(title = null) has the name "All",
 * while All("Camera") has the name "Camera".
 */
sealed class LocalVirtualCollection(open val name: String, query: VirtualQuery?) : Parcelable {
    /**
     * Each subtype overrides this with its data-class property, so the query takes part in equals,
     * hashCode and the Virtual id text in LocalCollectionType.
     */
    abstract val query: VirtualQuery?

    @Keep
    data class All(
        val title: String? = null,
        override val query: VirtualQuery? = null
    ) : LocalVirtualCollection(title ?: "All", query) {

        override fun describeContents(): Int = 0
        // Writes the nullable title rather than name, so a default name is never stored in the
        // parcel.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(title)
                // The flag 1 or 0 marks whether query fields follow. The query is written in place
                // without a class header, so the reader must call VirtualQuery.CREATOR directly.
                query?.let {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                } ?: writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<All> {
            override fun createFromParcel(parcel: Parcel): All {
                with(parcel) {
                    // Arguments are evaluated left to right, so the title is read before the flag,
                    // matching writeToParcel. A flag of 0 yields a null query, and any other value
                    // reads a VirtualQuery.
                    return All(readString(), if (readInt() == 0) null else VirtualQuery.CREATOR.createFromParcel(this))
                }
            }

            override fun newArray(size: Int): Array<All?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Uses the same parcel layout as All; only the default name "Images" differs.
     */
    @Keep
    data class Image(
        val title: String? = null,
        override val query: VirtualQuery? = null
    ) : LocalVirtualCollection(title ?: "Images", query) {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(title)
                query?.let {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                } ?: writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image {
                with(parcel) {
                    return Image(readString(), if (readInt() == 0) null else VirtualQuery.CREATOR.createFromParcel(this))
                }
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Uses the same parcel layout as All, with the default name "Videos" when the title is null.
     */
    @Keep
    data class Video(
        val title: String? = null,
        override val query: VirtualQuery? = null
    ) : LocalVirtualCollection(title ?: "Videos", query) {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(title)
                query?.let {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                } ?: writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel): Video {
                with(parcel) {
                    return Video(readString(), if (readInt() == 0) null else VirtualQuery.CREATOR.createFromParcel(this))
                }
            }

            override fun newArray(size: Int): Array<Video?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Uses the same parcel layout as All, with the default name "Audios" when the title is null.
     */
    @Keep
    data class Audio(
        val title: String? = null,
        override val query: VirtualQuery? = null
    ) : LocalVirtualCollection(title ?: "Audios", query) {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(title)
                query?.let {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                } ?: writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Audio> {
            override fun createFromParcel(parcel: Parcel): Audio {
                with(parcel) {
                    return Audio(
                        readString(),
                        if (readInt() == 0) null else VirtualQuery.CREATOR.createFromParcel(this)
                    )
                }
            }

            override fun newArray(size: Int): Array<Audio?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Uses the same parcel layout as All, with the default name "Recent" when the title is null.
     */
    @Keep
    data class Recent(
        val title: String? = null,
        override val query: VirtualQuery? = null
    ) : LocalVirtualCollection(title ?: "Recent", query) {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(title)
                query?.let {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                } ?: writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Recent> {
            override fun createFromParcel(parcel: Parcel): Recent {
                with(parcel) {
                    // Reads the title, then the flag, then the optional query, mirroring
                    // writeToParcel above. Changing one side without the other misaligns every
                    // later read from the parcel.
                    return Recent(
                        readString(),
                        if (readInt() == 0) null else VirtualQuery.CREATOR.createFromParcel(this)
                    )
                }
            }

            override fun newArray(size: Int): Array<Recent?> {
                return arrayOfNulls(size)
            }
        }
    }

}
