/*
 * Models the items of a media picker list as a sealed type with two variants: a media entry,
 * Content, and a named Section that may link to the items before and after it. Each variant is
 * parceled field by field and rebuilt by its CREATOR in the same order, so the two must change
 * together. Builders start from an existing item through buildUpon. DiffCallback matches list rows
 * by id and treats them as changed when any data-class field differs.
 */
package com.galdafen.droid.picker.ui.data.media

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.recyclerview.widget.DiffUtil
import app.log.logAndRethrow
import com.galdafen.droid.picker.provider.media.MediaFile

sealed class UiMediaFile : Parcelable {
    abstract override fun describeContents(): Int
    abstract override fun writeToParcel(dest: Parcel, flags: Int)
    abstract val id: String
    /**
     * This is nullable here, but both variants declare it as a non-null String and read it back
     * with readString()!!.
     */
    abstract val selectionKey: String?

    @Keep
    data class Content(
        override val id: String,
        override val selectionKey: String,
        val extras: Bundle?,
        val media: MediaFile
    ): UiMediaFile() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(selectionKey)
            dest.writeBundle(extras)
            dest.writeParcelable(media, flags)
        }

        // Starts a builder preloaded with this item's fields, for making an edited copy.
        fun buildUpon(): Builder = Builder(this)
        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Content> = object : Parcelable.Creator<Content> {
                override fun createFromParcel(source: Parcel): Content {
                    return Content(
                        source.readString()!!,
                        source.readString()!!,
                        source.readBundle(Content::class.java.classLoader),
                        source.readParcelable(Content::class.java.classLoader)!!
                    )
                }

                override fun newArray(size: Int): Array<Content?> = arrayOfNulls(size)
            }
        }

        class Builder(private val id: String) {
            /**
             * The Bundle is only created when first touched: the copy constructor touches it only
             * for non-empty extras, while build always does.
             */
            private val extrasHolder = lazy {
                Bundle()
            }

            private val extras: Bundle get() = extrasHolder.value
            private var selectionKey: String? = null
            private var media: MediaFile? = null

            constructor(content: Content): this(id = content.id) {
                content.extras?.let {
                    if (!it.isEmpty) extras.putAll(it)
                }
                selectionKey = content.selectionKey
                media = content.media
            }

            fun setSelectionKey(key: String): Builder = apply { selectionKey = key }

            fun setMedia(media: MediaFile): Builder = apply { this@Builder.media = media }

            /**
             * Example: Builder("a").setSelectionKey("k").setMedia(m).build() gives Content("a",
             * "k", null, m), since no extras were added.
             */
            fun build(): Content {
                // A null or whitespace-only key such as "  " is rejected; both this and a missing
                // media are logged and thrown as IllegalStateException.
                val key = selectionKey?.takeIf { it.isNotBlank() }
                    ?: logAndRethrow(IllegalStateException("Selection key can not be empty"), tag = "bcl_file_picker")
                val media = media
                    ?: logAndRethrow(IllegalStateException("No media is set!"), tag = "bcl_file_picker")

                // Extras are copied into a fresh Bundle so later changes to this builder don't
                // reach the built item; an empty Bundle becomes null.
                return Content(
                    id = id,
                    selectionKey = key,
                    extras = extras.takeUnless { it.isEmpty }?.let { Bundle(it) },
                    media = media
                )
            }
        }
    }

    @Keep
    data class Section(
        override val id: String,
        override val selectionKey: String,
        val extras: Bundle?,
        val name: String,
        val before: UiMediaFile?,
        val after: UiMediaFile?
    ): UiMediaFile() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(selectionKey)
            dest.writeBundle(extras)
            dest.writeString(name)
            // Null neighbours are written as a null marker, and CREATOR reads them back as null.
            dest.writeParcelable(before, flags)
            dest.writeParcelable(after, flags)
        }

        fun buildUpon(): Builder = Builder(this)
        class Builder(private val id: String) {
            private val extrasHolder = lazy {
                Bundle()
            }

            private val extras: Bundle get() = extrasHolder.value
            private var selectionKey: String? = null
            private var name: String? = null
            private var before: UiMediaFile? = null
            private var after: UiMediaFile? = null

            // Copies every field from the section; extras are only copied when non-empty, so an
            // empty Bundle leaves the builder's Bundle uncreated.
            constructor(section: Section): this(section.id) {
                section.extras?.let {
                    if (!it.isEmpty) extras.putAll(it)
                }
                this.name = section.name
                this.selectionKey = section.selectionKey
                this.before = section.before
                this.after = section.after
            }
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Section> = object : Parcelable.Creator<Section> {
                override fun createFromParcel(source: Parcel): Section {
                    return Section(
                        id = source.readString()!!,
                        selectionKey = source.readString()!!,
                        extras = source.readBundle(Section::class.java.classLoader),
                        name = source.readString()!!,
                        before = source.readParcelable(Section::class.java.classLoader),
                        after = source.readParcelable(Section::class.java.classLoader)
                    )
                }

                override fun newArray(size: Int): Array<Section?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Items with the same id are the same row. Contents are compared with data-class equals over
     * every constructor field. Because Bundle does not override equals, two items with separate
     * extras Bundles compare as changed even when their entries match.
     */
    class DiffCallback: DiffUtil.ItemCallback<UiMediaFile>() {
        override fun areItemsTheSame(oldItem: UiMediaFile, newItem: UiMediaFile): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: UiMediaFile, newItem: UiMediaFile): Boolean {
            return oldItem == newItem
        }
    }
}
