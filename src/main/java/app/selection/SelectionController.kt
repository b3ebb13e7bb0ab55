/*
 * Builds a string-keyed selection tracker for the list on attach and routes selection queries,
 * toggles and download callbacks to it. Before attach and after detach the tracker is null, so
 * every change does nothing and every query reports unselected. A download start deselects its
 * key, a failure selects it again, and isDownloaded reports whether the key is selected.
 */
package app.selection

import androidx.recyclerview.selection.BandPredicate
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView
import app.download2.DownloadListener
import app.media3.MediaFileListAdapter
import app.selection2.MediaDetailsLookup
import app.selection2.MediaKeyProvider
import app.selection2.MediaSelectionPredicate
import app.selection2.SelectionChangeObserver

/**
 * The adapter's multi-selection over a SelectionTracker while the adapter is attached to a list.
 * The tracker's selected keys are the pending ones, which the adapter hands on to its
 * MediaSelectionManager.
 */
class SelectionController(
    private val adapter: MediaFileListAdapter
) : DownloadListener {

    private var tracker: SelectionTracker<String>? = null

    fun attach(recyclerView: RecyclerView) {
        val detailsLookup = MediaDetailsLookup(recyclerView, adapter)
        val builder = SelectionTracker.Builder<String>(
            adapter.adapterId,
            recyclerView,
            MediaKeyProvider(adapter),
            detailsLookup,
            StorageStrategy.createStringStorage()
        )

        // Band selection may only start where the details lookup reports no draggable area.
        builder.withBandPredicate(BandPredicate.NonDraggableArea(recyclerView, detailsLookup))
        builder.withSelectionPredicate(MediaSelectionPredicate(adapter))
        // The observer is added at build time so the adapter hears every selection change.
        tracker = builder.build().also { it.addObserver(SelectionChangeObserver(adapter)) }
    }

    fun detach() {
        tracker = null
    }

    fun hasPendingSelection(key: String): Boolean = isSelected(key)

    fun applyPendingSelection(key: String) {
        tracker?.select(key)
    }

    /**
     * Comparing with true turns a missing tracker into false.
     */
    fun isSelected(key: String): Boolean = tracker?.isSelected(key) == true

    fun deselect(key: String) {
        tracker?.deselect(key)
    }

    fun toggle(key: String) {
        // A selected key is deselected; any other key is selected.
        if (isSelected(key)) deselect(key) else tracker?.select(key)
    }

    override fun onDownloadStarted(key: String) {
        tracker?.deselect(key)
    }

    override fun onDownloadFailed(key: String) {
        tracker?.select(key)
    }

    override fun isDownloaded(key: String) = isSelected(key)
}
