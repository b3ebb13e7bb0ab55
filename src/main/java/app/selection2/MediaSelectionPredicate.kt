/*
 * Decides, by position or by key, whether the selection tracker may change an item's state, based
 * on the adapter's selection config. Single selection blocks every change. Multi selection allows
 * a change only when enabled, refuses new selections once the selected count reaches
 * maxSelectedCount, and rejects section entries.
 */
package app.selection2

import androidx.recyclerview.selection.SelectionTracker
import app.media3.MediaFileListAdapter
import com.galdafen.droid.picker.ui.data.config.selection.Selection

class MediaSelectionPredicate(
    private val adapter: MediaFileListAdapter
) : SelectionTracker.SelectionPredicate<String>() {

    override fun canSelectMultiple(): Boolean = true

    override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {
        // Positions outside 0..itemCount-1 are refused, including the Int.MAX_VALUE placeholder.
        if (position < 0 || position > adapter.itemCount - 1) return false
        return when (val selection: Selection = adapter.config.selection) {
            is Selection.MultiSelection -> {
                if (!selection.enabled) return false

                val maxSelectedCount = selection.maxSelectedCount
                // Deselection still passes at the limit: with a maximum of 3 and 3 items selected,
                // nextState true is refused but false is allowed.
                if (maxSelectedCount != null && adapter.selectionManager!!.getSelectedCount() >= maxSelectedCount && nextState) {
                    return false
                }

                adapter.getItemViewType(position) != -1
            }

            is Selection.SingleSelection -> false
        }
    }

    override fun canSetStateForKey(key: String, nextState: Boolean): Boolean {
        return when (val selection: Selection = adapter.config.selection) {
            is Selection.MultiSelection -> {
                if (!selection.enabled) return false

                val maxSelectedCount = selection.maxSelectedCount
                if (maxSelectedCount != null && adapter.selectionManager!!.getSelectedCount() >= maxSelectedCount && nextState) {
                    return false
                }

                !key.startsWith("__section__")
            }

            is Selection.SingleSelection -> false
        }
    }
}
