package com.galdafen.droid.picker.ui.adapter.collection

import android.os.Parcelable

import androidx.annotation.Keep
import androidx.lifecycle.SavedStateHandle
import androidx.paging.LoadState

import app.adapter.BasePagingAdapter
import app.adapter.ItemViewHolder

import com.galdafen.droid.picker.provider.media.Media
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.ui.data.config.MediaCollectionConfig
import com.galdafen.droid.picker.ui.data.theme.MediaTheme

import java.util.UUID

import kotlinx.parcelize.Parcelize

/**
 * Selection is kept in savedStateHandle as a SelectionState of id and position, so it outlives
 * recreation.
 */
abstract class MediaCollectionListAdapter :
    BasePagingAdapter<MediaCollection>(Media.MediaDiffCallback() as androidx.recyclerview.widget.DiffUtil.ItemCallback<MediaCollection>) {
    /**
     * While this is null, selectionState reads null and saveSelectionState does nothing.
     */
    var savedStateHandle: SavedStateHandle? = null

    /* Config & Theme */
    var config: MediaCollectionConfig =
        MediaCollectionConfig.Builder().build()
    var theme: MediaTheme = MediaTheme.default

    // Selection

    /**
     * The selected collection.
     */
    var selectedCollection: MediaCollection? = null
        private set

    /**
     * When [locked] is `true`, no collection is shown as selected.
     * Changing it rebinds the currently selected position.
     */
    var locked: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // Only the saved position is rebound, since onBindViewHolder shows a selection
                // there only while unlocked.
                selectionState?.let { notifyItemChanged(it.position) }
            }
        }

    /**
     * Selection state.
     */
    val selectionState: SelectionState?
        get() = savedStateHandle?.get<SelectionState?>(KEY_SELECTION_STATE)

    /**
     * The select on binding.
     *
     * When set it will be selected when it binds by [onBindViewHolder]
     *
     * @see onBindViewHolder
     */
    private var selectOnBinding: SelectOnBinding? = null

    /**
     * The analytics tracker.
     */
    private var analyticsTracker: CollectionClickListener? = null

    /**
     * Refreshes the selection state when the adapter is refreshed.
     * When a load state changes in the refresh type, we refresh the selection state to make sure the
     * selected collection is still selected.
     *
     * @see selectionState
     * @see select
     */
    init {
        // A collection chosen in the list becomes the selected one.
        addListener { _, _, data, _ -> (data as? MediaCollection)?.let { select(it) } }
        // When a refresh settles, this reselects the saved id, or else the first item.
        addLoadStateListener { loadState ->
            when (loadState.refresh) {
                is LoadState.Error -> {
                    // Ignored
                }
                // Loading and errors keep the current selection.
                LoadState.Loading -> {
                    // Ignored
                }
                is LoadState.NotLoading -> {
                    // When a load state changes in the refresh type, we refresh the selection state to
                    // make sure the selected collection is still selected
                    val ss = selectionState
                    // Fall back to the first collection when the saved one is not found
                    val collection = ss?.id?.let(::findCollectionById)
                        ?: try { getItem(0) } catch (e: Exception) { null }
                    // An empty list makes getItem(0) throw; that is caught as null, and nothing is
                    // selected.
                    collection ?: return@addLoadStateListener

                    // Select the collection
                    select(collection, animate = true)
                }
            }
        }
    }

    /**
     * Try to find a collection by its [id].
     *
     * @param id The collection id.
     * @return The collection if found, `null` otherwise.
     */
    private fun findCollectionById(id: UUID): MediaCollection? {
        // The snapshot holds null placeholders for unloaded items, hence the safe call.
        return snapshot().find { it?.id == id }
    }

    /**
     * Try to find the index of a collection.
     *
     * @param collection The collection to find.
     * @return The index if found, `null` otherwise.
     */
    private fun indexOfCollection(collection: MediaCollection): Int? {
        // A missing id gives -1 from indexOfFirst, and an index past itemCount also becomes null.
        return snapshot().indexOfFirst { it?.id == collection.id }
            .takeIf { it >= 0 && it < itemCount }
    }

    /**
     * Select and display a collection.
     *
     * @param collection The collection to select.
     * @param animate Whether to animate the selection.
     *
     * @see SelectOnBinding
     */
    fun select(collection: MediaCollection, animate: Boolean = false) {
        // A collection that is not loaded yet is selected later, when its row binds.
        val index = indexOfCollection(collection)
        if (index == null) { // We will select the item on view binding
            selectOnBinding = SelectOnBinding(id = collection.id)
            return
        }

        // Get the current selection state
        val selectionState = selectionState?.copy()

        // Set the selected collection
        selectedCollection = collection

        // The collection was found now, so a pending deferred selection is dropped.
        selectOnBinding = null
        // Locked forces a save and rebind even for the same selection; otherwise only a changed id
        // or position does. The tracker is notified either way.
        if (locked || selectionState == null || selectionState.id != collection.id || selectionState.position != index) {
            // If the new collection is different from the current one
            // we save-update the new selection state
            saveSelectionState(SelectionState(id = collection.id, position = index))

            // Notify the analytics tracker
            analyticsTracker?.onCollectionItemClicked(collection, index, animate)

            // Notify the adapter
            selectionState?.position?.let { notifyItemChanged(it) }
            // The old position comes from the copy taken before saving, so that row loses its
            // highlight and this one gains it.
            notifyItemChanged(index)
        } else {
            // Notify the analytics tracker
            analyticsTracker?.onCollectionItemClicked(collection, index, animate)
        }
    }

    /**
     * Save the selection state.
     */
    fun saveSelectionState(state: SelectionState) {
        // SelectionState is Parcelable so that the handle can persist it.
        savedStateHandle?.set(KEY_SELECTION_STATE, state)
    }

    override fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        super.bindViewHolder(holder, position)

        val collection = getItem(position)

        // Avoid unnecessary work
        if (collection == null) {
            // Placeholder rows are always shown unselected.
            holder.setSelectedState(selected = false)
            return
        }

        // Check for select on binding
        selectOnBinding?.let { sob ->
            // Check if the collection is the one to select
            if (sob.id == collection.id) {
                // Select the collection
                selectOnBinding = null
                // The state is saved before setSelected below reads selectionState, so this row
                // shows as selected in the same bind.
                val previousPosition = selectionState?.position
                saveSelectionState(SelectionState(id = collection.id, position = position))
                selectedCollection = collection
                // The previously selected row is rebound after this bind so it loses its highlight.
                previousPosition?.takeIf { it != position }?.let { p ->
                    holder.itemView.post { notifyItemChanged(p) }
                }

                // Notify the analytics tracker
                analyticsTracker?.onCollectionItemClicked(collection, position, false)
            }
        }

        // This matches by id rather than position, and locked hides every selection.
        holder.setSelectedState(
            selected = !locked && collection.id == selectionState?.id
        )
    }

    /**
     * The select on binding.
     *
     * @param id The collection id to select on binding.
     *
     * @see MediaCollectionListAdapter.onBindViewHolder
     */
    @Keep
    @Parcelize
    data class SelectOnBinding(val id: UUID) : Parcelable

    /**
     * The selection state.
     *
     * @param id The collection id.
     * @param position The selected position.
     */
    @Keep
    @Parcelize
    data class SelectionState(val id: UUID, val position: Int) : Parcelable

    /**
     * Told when a collection is selected: clicked, or chosen again after the list (re)loaded.
     */
    interface CollectionClickListener {

        /**
         * Called when a collection is selected.
         */
        fun onCollectionItemClicked(
            collection: MediaCollection,
            position: Int,
            refresh: Boolean
        )
    }

    fun setCollectionClickListener(listener: CollectionClickListener?) {
        analyticsTracker = listener
    }

    /**
     * Renaming this key loses any selection already saved under the old name.
     */
    companion object {
        /**
         * The saved state key for the selection state.
         */
        private const val KEY_SELECTION_STATE = "media_collection_list_adapter_saved_key_selection_state"
    }
}
