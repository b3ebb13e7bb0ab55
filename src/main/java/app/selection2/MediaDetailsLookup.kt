/*
 * Maps touch events in a media RecyclerView to item details for the RecyclerView selection
 * library. A touch over a MediaViewHolder yields that holder's key and adapter position. Any other
 * touch yields a placeholder whose key is EMPTY_SELECTION_KEY and whose position is Int.MAX_VALUE,
 * the same sentinel pair that MediaKeyProvider translates.
 */
package app.selection2

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import viewholder.MediaViewHolder
import app.media3.MediaFileListAdapter

class MediaDetailsLookup(
    private val recyclerView: RecyclerView,
    private val adapter: MediaFileListAdapter
) : ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetails<String> {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        // Holders of other types, and touches that land on no child, fall through to the
        // placeholder.
        val viewHolder = view?.let { recyclerView.getChildViewHolder(it) as? MediaViewHolder<*> }
        return if (viewHolder == null) {
            EmptyItemDetails()
        } else {
            MediaItemDetails(viewHolder, adapter)
        }
    }

    class MediaItemDetails(
        private val viewHolder: MediaViewHolder<*>,
        private val adapter: MediaFileListAdapter
    ) : ItemDetails<String>() {
        override fun getSelectionKey(): String? {
            // A holder with no content reports the placeholder key instead of null.
            return viewHolder.content?.selectionKey
                ?: EMPTY_SELECTION_KEY
        }

        override fun getPosition(): Int {
            return if (viewHolder.isBound) {
                viewHolder.bindingAdapterPosition
            } else {
                // Int.MAX_VALUE marks the empty placeholder position
                Int.MAX_VALUE
            }
        }

        /**
         * Returning true means a tap anywhere on the item can select it directly.
         */
        override fun inSelectionHotspot(e: MotionEvent): Boolean {
            return true
        }
    }

    class EmptyItemDetails : ItemDetails<String>() {
        override fun getSelectionKey(): String {
            return EMPTY_SELECTION_KEY
        }

        override fun getPosition(): Int {
            return Int.MAX_VALUE
        }
    }

    companion object {
        private const val EMPTY_SELECTION_KEY = "__media_details_empty_selection_key__"
    }
}
