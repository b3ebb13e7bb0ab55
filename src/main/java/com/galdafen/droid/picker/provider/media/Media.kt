/*
 * Base Parcelable type for picker media, where a UUID and an accent color together define equality
 * and hashing. MediaDiffCallback treats items with the same id as the same item and uses equals to
 * detect changed contents. Because subclasses override equals, what counts as changed grows with
 * each subtype.
 */
package com.galdafen.droid.picker.provider.media

import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import androidx.recyclerview.widget.DiffUtil
import java.util.UUID

@Keep
abstract class Media(
    @Transient
    open val id: UUID,
    @Transient
    @ColorInt
    open val accentColor: Int
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Media) return false

        if (id != other.id) return false
        if (accentColor != other.accentColor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Example: an id hash of 1 and an accentColor of 2 give 31 * 1 + 2 = 33.
        result = 31 * result + accentColor
        return result
    }

    class MediaDiffCallback : DiffUtil.ItemCallback<Media>() {
        override fun areItemsTheSame(oldItem: Media, newItem: Media): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Media, newItem: Media): Boolean {
            return oldItem == newItem
        }
    }
}
