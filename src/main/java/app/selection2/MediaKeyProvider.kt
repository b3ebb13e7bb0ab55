/*
 * Translates between adapter positions and string selection keys for the selection tracker. Real
 * items are delegated to the adapter, and the Int.MAX_VALUE sentinel is paired with the
 * placeholder key that MediaDetailsLookup produces.
 */
package app.selection2

import androidx.recyclerview.selection.ItemKeyProvider
import app.media3.MediaFileListAdapter

class MediaKeyProvider(
    private val adapter: MediaFileListAdapter
) : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {

    override fun getKey(position: Int): String? {
        return if (position == Int.MAX_VALUE) {
            EMPTY_SELECTION_KEY
        } else {
            adapter.getSelectionKeyAt(position)
        }
    }

    override fun getPosition(key: String): Int {
        return if (key == EMPTY_SELECTION_KEY) {
            Int.MAX_VALUE
        } else {
            adapter.getPositionForKey(key)
        }
    }

    companion object {
        private const val EMPTY_SELECTION_KEY = "__media_details_empty_selection_key__"
    }
}
