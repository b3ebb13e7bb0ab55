package selection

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

class SelectionManager(
    recyclerView: RecyclerView,
    adapter: MediaFileListAdapter
) : DownloadListener {

    /**
     * Selection state doubles as download state: a selected key counts as downloaded.
     */
    private val tracker: SelectionTracker<String>

    init {
        val detailsLookup = MediaDetailsLookup(recyclerView, adapter)
        // String storage lets the selected keys be saved in a Bundle across recreation.
        val builder = SelectionTracker.Builder<String>(
            adapter.adapterId,
            recyclerView,
            MediaKeyProvider(adapter),
            detailsLookup,
            StorageStrategy.createStringStorage()
        )

        // Band selection starts only outside areas the details lookup marks as draggable.
        builder.withBandPredicate(BandPredicate.NonDraggableArea(recyclerView, detailsLookup))
        builder.withSelectionPredicate(MediaSelectionPredicate(adapter))
        tracker = builder.build()
        tracker.addObserver(SelectionChangeObserver(adapter))
    }

    /**
     * Starting a download clears the mark; a failure restores it.
     */
    override fun onDownloadStarted(key: String) {
        tracker.deselect(key)
    }

    override fun onDownloadFailed(key: String) {
        tracker.select(key)
    }

    override fun isDownloaded(key: String) = tracker.isSelected(key)
}
