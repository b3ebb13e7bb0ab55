/*
 * Parcelable preview option identified by its key, with a DiffUtil callback for list adapters.
 */
package com.galdafen.droid.picker.ui.fragment.preview.utils.data

import android.os.Parcelable
import androidx.annotation.Keep
import androidx.recyclerview.widget.DiffUtil
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Option(val key: String, val title: String, val iconRes: Int) : Parcelable {
    class ItemDiffCallback : DiffUtil.ItemCallback<Option>() {
        override fun areItemsTheSame(oldItem: Option, newItem: Option): Boolean {
            // Identity rests on key alone, so a changed title or icon updates the item in place
            // instead of removing and re-adding it.
            return oldItem.key == newItem.key
        }

        override fun areContentsTheSame(oldItem: Option, newItem: Option): Boolean {
            // Data-class equality compares key, title and iconRes.
            return oldItem == newItem
        }
    }
}
