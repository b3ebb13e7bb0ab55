/*
 * Holds the settings for a media collection: an optional id, a layout and a paging config. Builder
 * either starts from defaults or copies an existing config through buildUpon. The config passes
 * through a Parcel field by field, and the creator must read the fields back in the same order.
 */
package com.galdafen.droid.picker.ui.data.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.paging.PagingConfigCompat

@Keep
data class MediaCollectionConfig(
    val id: String?,
    val layout: Layout,
    val pagingConfigCompat: PagingConfigCompat
): Parcelable {

    fun buildUpon(): Builder {
        return Builder(this)
    }

    class Builder {
        private val id: String?
        private var layout: Layout
        private var pagingConfigCompat: PagingConfigCompat
        constructor(id: String? = null) {
            this.id = id
            // The defaults for a new builder are a list layout and a paging config built with
            // default settings.
            this.layout = Layout.listLayout()
            this.pagingConfigCompat = PagingConfigCompat.Builder().build()
        }

        /**
         * Calls the primary constructor so that id is assigned only once, then replaces the
         * default layout and paging config with the copied values.
         */
        constructor(config: MediaCollectionConfig) : this(config.id) {
            layout = config.layout
            pagingConfigCompat = config.pagingConfigCompat
        }

        fun build(): MediaCollectionConfig {
            return MediaCollectionConfig(
                id,
                layout,
                pagingConfigCompat
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(layout, flags)
        // The paging config is written inline rather than as a Parcelable, so the creator has to
        // read it with PagingConfigCompat.CREATOR at this same position.
        pagingConfigCompat.writeToParcel(parcel, flags)
    }

    class MediaCollectionConfigCreator: Parcelable.Creator<MediaCollectionConfig> {
        /**
         * Reads id, then layout, then paging, in write order. A null layout in the Parcel throws
         * here.
         */
        override fun createFromParcel(parcel: Parcel): MediaCollectionConfig {
            return MediaCollectionConfig(
                id = parcel.readString(),
                layout = parcel.readParcelable(
                    MediaCollectionConfig::class.java.classLoader
                )!!,
                pagingConfigCompat = PagingConfigCompat.CREATOR.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<MediaCollectionConfig?> {
            return arrayOfNulls(size)
        }

    }
    companion object {
        @JvmField
        val CREATOR = MediaCollectionConfigCreator()
    }
}
