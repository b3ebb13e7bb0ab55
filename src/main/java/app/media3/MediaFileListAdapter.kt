/*
 * Adapts a paged list of UiMediaFile items to a RecyclerView. Content rows get a list, grid or
 * staggered-grid holder chosen from config.layout, and section rows get a header holder spanning
 * all columns. While the adapter is attached under MultiSelection, the SelectionController is
 * attached and this adapter is registered with the selection manager; leaving that mode or
 * detaching undoes both. Binding records each item's position in positionCache under its selection
 * key, and getPositionForKey reads that cache before scanning. selectionManager must be set before
 * multi-selection is enabled.
 */
package app.media3

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.adapter.BasePagingAdapter
import app.adapter.ItemViewHolder
import app.log.logAndRethrow
import app.mediaselection.MediaSelectionManager
import app.selection.SelectionController
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.MediaListConfig
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import java.util.HashMap
import media.holder.SectionHeaderViewHolder
import media.holder.SectionViewHolder
import viewholder.MediaViewHolder

abstract class MediaFileListAdapter(
    val adapterId: String,
) : BasePagingAdapter<UiMediaFile>(UiMediaFile.DiffCallback()) {
    companion object Companion {
        /**
         * View type for section rows. It lies outside the 1 to 3 range used by content layouts, so
         * the two kinds never share a holder type.
         */
        private const val SECTION_VIEW_TYPE_KEY = -1
    }
    /**
     * Reading this while it is unset goes through logAndRethrow with an IllegalStateException
     * rather than yielding null.
     */
    var selectionManager: MediaSelectionManager? = null
        get() = field ?: logAndRethrow(
            IllegalStateException("No selection manager is set"), tag = "bcl_file_picker"
        )

    val selectionController: SelectionController by lazy { SelectionController(this) }
    /**
     * Holds the manager this adapter actually registered with, so unregistering reaches that same
     * instance even if selectionManager is reassigned afterwards.
     */
    private var registeredManager: MediaSelectionManager? = null

    private var recyclerView: RecyclerView? = null
    var isAttached: Boolean = false
        private set
    /**
     * The setter acts only when the selection part changes, and only while a RecyclerView is held.
     * Otherwise onAttachedToRecyclerView applies the mode later. Example: switching from
     * SingleSelection to MultiSelection while attached attaches the controller and registers this
     * adapter.
     */
    var config: MediaListConfig = MediaListConfig.Builder().build()
        set(value) {
            val oldValue = field
            field = value
            if (oldValue.selection != value.selection)
                recyclerView?.let { setSelectionEnabled(it, value.selection is Selection.MultiSelection) }
        }
    var theme: MediaTheme = MediaTheme.default
    /**
     * Maps a selection key to its last known adapter position, with -1 marking a key that was not
     * found. It is emptied on every attach and detach.
     */
    private val positionCache by lazy { HashMap<String, Int>() }

    @Suppress("UNCHECKED_CAST")
    private fun setSelectionEnabled(recyclerView: RecyclerView, isEnabled: Boolean) {
        if (isEnabled) { // If enabled
            selectionController.attach(recyclerView)
            // Goes through the getter, so an unset manager fails here before anything is
            // registered.
            selectionManager!!.registerAdapter(adapter = this)
            registeredManager = selectionManager
        } else { // If disabled
            selectionController.detach()
            // A safe call on the manager recorded when the mode was enabled, so it does nothing if
            // multi-selection was never enabled.
            registeredManager?.unregisterAdapter(adapter = this)
            registeredManager = null
        }
    }

    abstract fun createListViewHolder(parent: ViewGroup, viewType: Int)
            : MediaViewHolder<*>
    abstract fun createGridViewHolder(parent: ViewGroup, viewType: Int)
            : MediaViewHolder<*>
    abstract fun createStaggeredViewHolder(parent: ViewGroup, viewType: Int)
            : MediaViewHolder<*>


    // View types: 1 = list, 2 = grid, 3 = staggered grid
    protected open fun resolveLayoutViewType(
        position: Int, layoutInfo: Layout, file: MediaFile?
    ): Int {
        // position and file are ignored here. An override that returns any type other than 1 to 3
        // also needs a matching createItemViewHolder override, or creation fails.
        return when (layoutInfo) {
            is Layout.GridLayout -> 2
            is Layout.ListLayout -> 1
            is Layout.StaggeredGridLayout -> 3
        }
    }

    protected open fun createItemViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder<*> {
        return when (viewType) {
            1 -> createListViewHolder(parent, viewType)
            2 -> createGridViewHolder(parent, viewType)
            3 -> createStaggeredViewHolder(parent, viewType)
            else -> logAndRethrow(
                IllegalArgumentException("Invalid view type. No view holder found for type: $viewType"),
                tag = "bcl_file_picker"
            )
        }
    }


    protected open fun createSectionViewHolder(parent: ViewGroup): SectionViewHolder {
        return SectionHeaderViewHolder.create(parent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        if (viewType == SECTION_VIEW_TYPE_KEY)
            return createSectionViewHolder(parent).also { holder ->
                // Make section span all columns
                val lp = holder.itemView.layoutParams
                // The header spans all columns only when its view already carries staggered-grid
                // LayoutParams. Under other layout managers the params are left untouched.
                if (lp is StaggeredGridLayoutManager.LayoutParams) {
                    lp.isFullSpan = true
                    holder.itemView.layoutParams = lp
                }
            }

        return createItemViewHolder(parent, viewType)
    }

    /**
     * A cached value is used only when it is non-negative and the item at that position still has
     * the key. A miss scans every item, which is
     * O(itemCount). A key that is not found is stored as -1, which is never served from the cache,
     * so it is scanned again on each call.
     */
    open fun getPositionForKey(key: String): Int {
        val cached = positionCache[key] ?: -1
        // Example: a key cached at 5 is reused only if position 5 still yields that key. If paging
        // shifted items, it falls through to the scan.
        if (cached >= 0 && getSelectionKeyAt(cached) == key)
            return cached

        val count = itemCount
        var foundPosition = -1

        for (index in 0 until count) {
            if (getSelectionKeyAt(index) == key) {
                foundPosition = index
                break
            }
        }
        positionCache[key] = foundPosition
        return foundPosition
    }

    open fun getSelectionKeyAt(position: Int): String {
        // Out-of-range positions, null items and items with a null selectionKey all return the
        // same fixed placeholder key instead of null.
        if (position !in 0..itemCount-1) return "__media_details_empty_selection_key__"
        return getItem(position)?.selectionKey ?: "__media_details_empty_selection_key__"
    }

    open fun getSelectionKey(media: UiMediaFile): String? {
        return media.selectionKey
    }

    override fun getItemViewType(position: Int): Int {
        // An item that getItem returns as null still receives a layout view type, resolved with
        // file = null.
        val item = getItem(position) ?: return resolveLayoutViewType(position, config.layout,
            null
        )
        return when (item) {
            is UiMediaFile.Content -> {
                resolveLayoutViewType(position, config.layout, item.media)
            }
            is UiMediaFile.Section -> {
                SECTION_VIEW_TYPE_KEY
            }
        }
    }

    /**
     * Section holders stop after the base bind. Under MultiSelection a content item has three
     * cases. A pending key in the controller marks it selected at the position returned by
     * updatePosition. A key the manager already selects is passed to applyPendingSelection. Any
     * other key is cleared. SingleSelection hides the selection UI, and any other selection type
     * leaves it as it is.
     */
    override fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        super.bindViewHolder(holder, position)

        if (holder !is MediaViewHolder<*>) return

        val selection = config.selection

        if (selection is Selection.MultiSelection) {
            holder.setSelectionVisible(true)
            val item = getItem(position) as? UiMediaFile.Content
            if (item == null) {
                holder.updateSelection(isSelected = false, position = -1)
                return
            }
            val key = getSelectionKey(item)
            if (key == null) {
                holder.updateSelection(isSelected = false, position = -1)
                return
            }
            // Recording positions as they bind lets getPositionForKey answer from the cache for
            // bound items.
            positionCache[key] = position
            if (selectionController.hasPendingSelection(key)) {
                holder.updateSelection(
                    isSelected = true,
                    position = selectionManager!!.updatePosition(
                        key, holder.bindingAdapterPosition, item.media)
                )
            }else if (selectionManager!!.isSelected(key)) {
                // This branch makes no holder update of its own.
                selectionController.applyPendingSelection(key)
            } else {
                holder.updateSelection(isSelected = false, position = -1)
            }
        } else if (selection is Selection.SingleSelection) {
            holder.setSelectionVisible(false)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds for every holder this adapter creates, since onCreateViewHolder returns
        // ItemViewHolder.
        bindViewHolder(holder as ItemViewHolder, position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Drops positions recorded during an earlier attachment.
        positionCache.clear()
        this.recyclerView = recyclerView
        setSelectionEnabled(recyclerView, config.selection is Selection.MultiSelection)
        isAttached = true
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        positionCache.clear()
        isAttached = false
        // Unregisters even under MultiSelection, so the manager does not keep a detached adapter.
        // recyclerView is cleared last, so later config changes wait for the next attach.
        setSelectionEnabled(recyclerView, false)
        this.recyclerView = null
    }

}
