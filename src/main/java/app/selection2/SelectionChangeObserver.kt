/*
 * Forwards each tracker selection change to the adapter's selectionManager, looking up the key's
 * position when an item is selected. Changes are ignored while the adapter is detached, and also
 * for the placeholder key from MediaDetailsLookup.
 */
package app.selection2

import androidx.recyclerview.selection.SelectionTracker
import app.media3.MediaFileListAdapter

class SelectionChangeObserver(
    private val adapter: MediaFileListAdapter
) : SelectionTracker.SelectionObserver<String>() {

    override fun onItemStateChanged(key: String, selected: Boolean) {
        super.onItemStateChanged(key, selected)
        if (!adapter.isAttached) return
        if (key == EMPTY_SELECTION_KEY) return

        if (selected) {
            val position = adapter.getPositionForKey(key)
            adapter.selectionManager!!.selectByKey(key, position)
        } else {
            adapter.selectionManager!!.deselect(key)
        }
    }

    companion object {
        private const val EMPTY_SELECTION_KEY = "__media_details_empty_selection_key__"
    }
}
