/*
 * Holds the settings for a media list: layout, selection mode, paging and whether media preview is
 * on. The Builder keeps every field as nullable and fills in defaults only in build. A new builder
 * therefore yields a full default config, and one made by buildUpon keeps the copied values. The
 * config passes through a Parcel in a fixed field order that the creator reads back.
 */
package com.galdafen.droid.picker.ui.data.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.paging.PagingConfigCompat
import com.galdafen.droid.picker.ui.data.config.selection.Selection

@Keep
data class MediaListConfig(
    val layout: Layout,
    val selection: Selection,
    val pagingConfigCompat: PagingConfigCompat,
    val mediaPreview: Boolean
): Parcelable {

    fun buildUpon(): Builder {
        return Builder(this)
    }

    class Builder {
        /**
         * Null means "not set". Defaults are applied only in build, never here.
         */
        private var layout: Layout?
        private var selection: Selection?
        private var pagingConfigCompat: PagingConfigCompat?
        private var mediaPreview: Boolean?
        constructor() {
            this.layout = null
            this.selection = null
            this.pagingConfigCompat = null
            this.mediaPreview = null
        }

        constructor(config: MediaListConfig) {
            layout = config.layout
            selection = config.selection
            pagingConfigCompat = config.pagingConfigCompat
            mediaPreview = config.mediaPreview
        }

        fun build(): MediaListConfig {
            return MediaListConfig(
                layout ?: Layout.gridLayout(),
                selection ?: Selection.buildSingleSelection(),
                pagingConfigCompat ?: PagingConfigCompat.Builder().build(),
                mediaPreview ?: false
            )
        }

        /**
         * Builds a new grid layout from the action and replaces any layout set earlier, including
         * a non-grid layout copied through buildUpon.
         */
        fun configureLayout(action: Layout.GridLayout.Builder.() -> Unit): Builder {
            return setLayout(Layout.gridLayout(action))
        }

        fun setMediaPreview(mediaPreview: Boolean): Builder {
            this.mediaPreview = mediaPreview
            return this
        }

        /**
         * Starts from a new single-selection builder, not from the current selection, so earlier
         * selection settings are dropped. With the default empty action it gives a default single
         * selection.
         */
        fun configureSingleSelection(action: Selection.SingleSelection.Builder.() -> Unit = {}): Builder {
            val builder = Selection.SingleSelection.Builder()
            builder.action()
            return setSelection(builder.build())
        }

        fun setLayout(layout: Layout): Builder {
            this.layout = layout
            return this
        }

        fun setSelection(selection: Selection): Builder {
            this.selection = selection
            return this
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Layout and selection are written with their class so readParcelable can rebuild them, the
     * paging config is written inline, and the Boolean is written as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(layout, flags)
        parcel.writeParcelable(selection, flags)
        pagingConfigCompat.writeToParcel(parcel, flags)
        parcel.writeInt(if (mediaPreview) 1 else 0)
    }

    class MediaListConfigCreator: Parcelable.Creator<MediaListConfig> {
        /**
         * Fields are read in write order. A missing layout or selection throws, and any nonzero
         * int counts as preview on.
         */
        override fun createFromParcel(parcel: Parcel): MediaListConfig {
            return MediaListConfig(
                layout = parcel.readParcelable(MediaListConfig::class.java.classLoader)!!,
                selection = parcel.readParcelable(MediaListConfig::class.java.classLoader)!!,
                pagingConfigCompat = PagingConfigCompat.CREATOR.createFromParcel(parcel),
                mediaPreview = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MediaListConfig?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField val CREATOR = MediaListConfigCreator()
    }
}
