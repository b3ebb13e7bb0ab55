/*
 * Stores a map of string keys to Item entries so the picker's selected media can pass through a
 * Parcel, and can store each item's MediaFile on disk. Each Item keeps a manager UUID, a key, a
 * position and a binding adapter position. putMediaFile keeps the MediaFile in memory and writes
 * it as a marshalled Bundle to "<key>.bytes" in a directory the caller supplies. getMediaFile
 * returns the in-memory copy or reads that file back, so both calls need the same directory.
 */
package com.galdafen.droid.picker.ui.adapter.file.utils.selection.manager.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.core.os.BundleCompat
import app.log.logThrowableWarning
import com.galdafen.droid.picker.provider.media.MediaFile
import java.io.File
import java.util.UUID

/** A class to save the selected media. */
@Keep
data class SavedSelectedMedia(
    val mediaMap: Map<String, Item>
) : Parcelable {

    @Keep
    data class Item(
        val managerId: UUID,
        val key: String,
        val position: Int,
        val bindingAdapterPosition: Int,
    ) : Parcelable, Comparable<Item> {

        /**
         * Declared outside the constructor, so it is left out of equals, hashCode, copy and the
         * Parcel. An Item rebuilt from a Parcel has no cached media and has to reload it from
         * disk.
         */
        private var cacheMediaFile: MediaFile? = null

        /**
         * Each key gets its own file, so key "a1" maps to "a1.bytes" in the directory, and items
         * that share a key share one file.
         */
        private fun getSavedFile(directory: File): File {
            return directory.resolve("$key.bytes")
        }

        /**
         * Returns the cache when it is set. A missing directory gives null and leaves the cache
         * unchanged. A read or decode failure is logged and also gives null, which is stored, so
         * the next call reads the disk again.
         */
        fun getMediaFile(directory: File): MediaFile? {
            return cacheMediaFile ?: run {
                when {
                    !directory.exists() -> null
                    else -> {
                        var mediaFile: MediaFile? = null
                        val savedFile = getSavedFile(directory)
                        val parcel = try { Parcel.obtain() } catch (_: Exception) { null } ?: return null
                        try {
                            val purchasesBytes = savedFile.readBytes()
                            parcel.unmarshall(purchasesBytes, 0, purchasesBytes.size)
                            // unmarshall leaves the read position at the end of the data, so it
                            // must be set back to zero before the Bundle can be read.
                            parcel.setDataPosition(0)
                            mediaFile = parcel.readBundle(this::class.java.classLoader)
                                ?.let { bundle ->
                                    BundleCompat.getParcelable(
                                        bundle,
                                        EXTRA_SAVED_KEY,
                                        MediaFile::class.java
                                    )
                                }
                        } catch (e: Exception) {
                            logThrowableWarning(e, "Can not read saved media file", "bcl_file_picker")
                        } finally {
                            // The Parcel goes back to the pool whether or not the read worked.
                            try { parcel.recycle() } catch (_: Exception) {}
                        }
                        cacheMediaFile = mediaFile
                        mediaFile
                    }
                }
            }
        }

        fun putMediaFile(mediaFile: MediaFile, directory: File) {
            // The cache is set first, so the value can still be read from memory even if the disk
            // write below fails.
            cacheMediaFile = mediaFile
            if (!directory.exists()) directory.mkdirs()
            val savedFile = getSavedFile(directory)
            val parcel = try { Parcel.obtain() } catch (_: Exception) { null } ?: return
            try {
                // The Bundle uses the same fixed key that getMediaFile reads, so both paths must
                // keep this exact layout.
                parcel.writeBundle(Bundle().apply { putParcelable(EXTRA_SAVED_KEY, mediaFile) })
                parcel.marshall()?.let {
                    // outputStream overwrites any earlier file for the same key.
                    savedFile.outputStream().buffered().use { stream ->
                        stream.write(it)
                        stream.flush()
                    }

                }
            } catch (e: Exception) {
                logThrowableWarning(e, "Can not write saved media file", "bcl_file_picker")
            } finally {
                try { parcel.recycle() } catch (_: Exception) {}
            }
        }

        /**
         * Only position is compared, so two items at the same position compare as equal whatever
         * their keys.
         */
        override fun compareTo(other: Item): Int {
            return position.compareTo(other.position)
        }

        /**
         * This field order must match ItemCreator exactly, and reading back throws if the key is
         * null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(managerId)
            parcel.writeString(key)
            parcel.writeInt(position)
            parcel.writeInt(bindingAdapterPosition)
        }

        override fun describeContents(): Int {
            return 0
        }

        class ItemCreator : Parcelable.Creator<Item> {
            override fun createFromParcel(parcel: Parcel): Item {
                return Item(
                    parcel.readSerializable() as UUID,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            private const val EXTRA_SAVED_KEY = "extra_saved_key"

            @JvmField
            val CREATOR = ItemCreator()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as the entry count, then for each entry the map key followed by the item's four
        // fields.
        parcel.writeInt(mediaMap.size)
        for ((string,  item) in mediaMap) {
            parcel.writeString(string)
            item.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    class SavedSelectedMediaCreator: Parcelable.Creator<SavedSelectedMedia> {
        override fun createFromParcel(parcel: Parcel): SavedSelectedMedia {
            val count = parcel.readInt()
            val mutableMap = mutableMapOf<String, Item>()
            for (i in 0 until count) {
                // A key read as null is replaced by a fallback string. A repeated key overwrites
                // the earlier entry, so the map can end up smaller than count.
                mutableMap[parcel.readString() ?: ""] = Item.CREATOR.createFromParcel(parcel)
            }
            return SavedSelectedMedia(mutableMap)
        }

        override fun newArray(size: Int): Array<SavedSelectedMedia?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = SavedSelectedMediaCreator()
    }
}
