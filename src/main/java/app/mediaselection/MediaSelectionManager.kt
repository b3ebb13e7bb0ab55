/*
 * Keeps a media picker's current selection in a SavedStateHandle, keyed by item key, with each
 * entry holding its order in the selection and its row in an adapter. Registered
 * MediaFileListAdapters are searched to find media for a key and row, to decide whether
 * multi-selection applies, and to reach view holders whose selection index must be repainted. Each
 * change copies the saved map, edits the copy, writes it back through setSelectedMedia, then tells
 * listeners about count changes and about each item selected or removed. Selected media is cached
 * under a directory named after this manager's id.
 */
package app.mediaselection

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import app.androidext.getAppContext
import app.log.logAndRethrow
import app.media3.MediaFileListAdapter
import bcl.util.addIfAbsent
import bcl.util.moveItem
import bcl.util.newUuid
import kotlinx.coroutines.coroutineScope
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.adapter.file.utils.selection.manager.data.SavedSelectedMedia
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import app.adapter.ItemViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import viewholder.MediaViewHolder
import java.io.File
import java.util.UUID

class MediaSelectionManager(
    private val savedStateHandle: SavedStateHandle
)  {

    /**
     * Last count sent to listeners; notifySelectedCountChanged compares against it so a listener
     * hears only a real change.
     */
    private var selectedCount = 0

    /**
     * Read from saved state, or newly generated and written back, so the same id survives
     * recreation; it names the cache subdirectory and is stamped into each saved item.
     */
    val managerId: UUID by lazy {
        (savedStateHandle.get<UUID>(MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_MANAGER_ID) ?: newUuid())
            .also { id ->
                savedStateHandle[MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_MANAGER_ID] = id
            }
    }
    /**
     * Lists are keyed by adapterId because several adapters may share one id; insertion order
     * decides which adapter deselect asks first.
     */
    private val adapterMap by lazy { LinkedHashMap<String, ArrayList<MediaFileListAdapter>>() }
    private val listeners by lazy { LinkedHashSet<MediaSelectionListener>() }

    // Clears caches left by other managers and returns this manager's own directory
    val cacheDir: File by lazy {
        val context = getAppContext()

        return@lazy File(context.filesDir, "bcl_selection_cache").run {
            when {
                // A plain file with the cache root's name is deleted so that mkdirs below can
                // create a directory there.
                this.isFile -> this.deleteRecursively().run {}
            }

            if (this.exists())
                // listFiles can return null, and the safe call then skips the purge; every entry
                // not named after this manager's id is removed.
                this.listFiles()?.forEach { file ->
                    if (file.name != managerId.toString())
                        file.deleteRecursively()
                }

            File(this, managerId.toString()).apply {
                this.mkdirs()
            }
        }
    }


    private fun forEachListener(onEach: (MediaSelectionListener) -> Unit) = listeners.forEach(onEach)


    /**
     * Looks only at the same position in each adapter and returns the first Content whose id
     * matches; null makes selectByKey store the entry without cached media and stay silent to
     * listeners.
     */
    private fun findMediaFile(key: String, position: Int): MediaFile? {
        for ((_, adapters) in adapterMap) {
            for (adapter in adapters) {
                val content = adapter.getItemAt(position) as? UiMediaFile.Content ?: continue
                if (content.id == key) return content.media
            }
        }
        return null
    }


    /**
     * Maps each Content holder's selectionKey to its view holders, so renumbering can repaint only
     * the rows that are bound.
     */
    private fun groupAdaptersBySelectionKey(): HashMap<String, ArrayList<ItemViewHolder>> =
        hashMapOf<String, ArrayList<ItemViewHolder>>().apply {
            for ((_, adapters) in adapterMap) {
                for (adapter in adapters) {
                    for ((_, holder) in adapter.getStateMap()) {
                        val content = holder.item as? UiMediaFile.Content ?: continue
                        getOrPut(content.selectionKey) { arrayListOf() }.add(holder)
                    }
                }
            }
        }


    private fun notifySelectedCountChanged() {
        val count = selectedMedia.mediaMap.size
        if (count != selectedCount) {
            selectedCount = count
            forEachListener { it.onSelectedCountChanged(count) }
        }
    }



    /**
     * Returns false if the key is already selected. The new entry's position is the current count,
     * so it goes last: with three selected, it gets position 3.
     */
    fun selectByKey(key: String, position: Int): Boolean {
        if (isSelected(key)) return false

        val mediaFile = findMediaFile(key, position)
        val selectedMedia = SavedSelectedMedia.Item(
            managerId = managerId, key = key, position = getSelectedCount(), bindingAdapterPosition = position
        ).apply {
            if (mediaFile != null) putMediaFile(mediaFile, cacheDir)
        }

        // Edits a copy, then replaces the saved value as a whole so that SavedStateHandle gets a
        // new object.
        val map = this.selectedMedia.mediaMap.toMutableMap()
        val added = map.addIfAbsent(key, selectedMedia)

        setSelectedMedia(
            SavedSelectedMedia(mediaMap = map)
        )

        if (added) {
            notifySelectedCountChanged()
            if (mediaFile != null) {
                forEachListener { it.onItemSelectionChanged(mediaFile, key, position, true) }
            }
        }
        return added
    }


    /**
     * Read from saved state on each access; with nothing saved, it yields an empty selection.
     */
    val selectedMedia: SavedSelectedMedia
        get() = savedStateHandle.get<SavedSelectedMedia>(MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_SELECTED_MEDIA)
            ?: SavedSelectedMedia(
                mediaMap = HashMap()
            )


    fun isSelected(key: String): Boolean = key in selectedMedia.mediaMap


    fun addListener(listener: MediaSelectionListener) {
        listeners.add(listener)
    }


    /**
     * Throws through logAndRethrow if the key is not selected. Media is cached and listeners are
     * told only when the row has changed and nothing was cached yet; the returned order position
     * itself is left unchanged.
     */
    fun updatePosition(key: String, position: Int, updatedMedia: MediaFile): Int {
        val selection = selectedMedia
        val map = selection.mediaMap.toMutableMap()
        val media = map[key] ?: logAndRethrow(
            IllegalStateException("Nothing to update. No selected position found for key: $key"),
            tag = "bcl_user_interface"
        )
        // Checked before any update, so it reflects whether the cache held media on entry.
        val needsCaching = media.getMediaFile(cacheDir) == null

        if (media.bindingAdapterPosition != position) {
            map[key] = media.copy(bindingAdapterPosition = position)

            if (needsCaching) {
                media.putMediaFile(updatedMedia, cacheDir)
                forEachListener { it.onItemSelectionChanged(updatedMedia, key, position, true) }
            }
        }

        setSelectedMedia(SavedSelectedMedia(mediaMap = map))
        return media.position
    }


    /**
     * In multi-selection, the media is appended with bindingAdapterPosition -1, meaning no adapter
     * row, so renumbering never repaints it.
     */
    fun selectMedia(media: MediaFile): Boolean {
        if (isMultiSelection()) {
            val key = media.id.toString()
            if (isSelected(key)) return false

            val selectedMedia = SavedSelectedMedia.Item(
                managerId = managerId, key = key, position = getSelectedCount(), bindingAdapterPosition = -1
            ).apply {
                putMediaFile(media, cacheDir)
            }
            val map = this.selectedMedia.mediaMap.toMutableMap()
            val added = map.addIfAbsent(key, selectedMedia)

            setSelectedMedia(SavedSelectedMedia(mediaMap = map))
            if (added) {
                notifySelectedCountChanged()
                forEachListener { it.onItemSelectionChanged(media, key, -1, true) }
            }
            return added
        } else {
            // In single selection nothing is stored; listeners are told the item was selected, and
            // the method returns false.
            forEachListener { it.onItemSelectionChanged(media, media.id.toString(), -1, true) }
        }

        return false
    }


    fun setSelectedMedia(selection: SavedSelectedMedia) =
        savedStateHandle.set(MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_SELECTED_MEDIA, selection)


    fun getSelectedCount(): Int = selectedMedia.mediaMap.size


    /**
     * True if any registered adapter uses MultiSelection; with no adapters registered it is false.
     */
    fun isMultiSelection(): Boolean {
        for ((_, adapters) in adapterMap) {
            for (adapter in adapters) {
                if (adapter.config.selection is Selection.MultiSelection) {
                    return true
                }
            }
        }
        return false
    }


    fun registerAdapter(adapter: MediaFileListAdapter) {
        adapterMap.getOrPut(adapter.adapterId) { arrayListOf() }.add(adapter)
    }


    fun unregisterAdapter(adapter: MediaFileListAdapter) {
        adapterMap[adapter.adapterId]?.takeIf { it.isNotEmpty() }?.apply {
            remove(adapter)
            // Empty lists are dropped so that adapterMap holds only ids that still have adapters.
            if (isEmpty()) adapterMap.remove(adapter.adapterId) else adapterMap.put(adapter.adapterId, this)
        }
    }


    /**
     * Entries are sorted, each cached file is loaded concurrently on the IO dispatcher, and
     * awaitAll keeps that order; entries with no cached media are dropped.
     */
    suspend fun loadMediaFiles(): List<MediaFile> {
        return coroutineScope {
            val selection = selectedMedia
            selection.mediaMap.values.sorted().map { media ->
                async(Dispatchers.IO + SupervisorJob()) {
                    media.getMediaFile(cacheDir)
                }
            }.awaitAll().filterNotNull()
        }
    }


    /**
     * The first adapter whose selection controller holds the key does the deselect, and the search
     * stops there.
     */
    fun deselect(key: String) {
        for ((_, adapters) in adapterMap) {
            for (adapter in adapters) {
                if (adapter.selectionController.isSelected(key)) {
                    adapter.selectionController.deselect(key)
                    return
                }
            }
        }
        // Fallback: adapter not found or not selected there, remove from global selection
        removeSelection(key)
    }


    /**
     * Returns false when the key is absent. It renumbers from the removed entry's old position to
     * the end of the sorted remainder: with four entries and position 1 removed, indices 1 and 2
     * are rewritten with positions 1 and 2.
     */
    fun removeSelection(key: String): Boolean {
        val selection = selectedMedia
        val map = selection.mediaMap.toMutableMap()
        val selected = map.remove(key) ?: return false

        if (map.isNotEmpty()) {
            val activeAdapters = groupAdaptersBySelectionKey()
            val items = map.values.sorted()
            val endIndex = items.lastIndex
            (selected.position..endIndex).forEach { index ->
                val updatedItem = items[index].copy(position = index)
                map[updatedItem.key] = updatedItem

                // Only entries tied to an adapter row have view holders to repaint.
                if (updatedItem.bindingAdapterPosition >= 0) {
                    activeAdapters[updatedItem.key]?.forEach { holder ->
                        if (holder is MediaViewHolder<*>) holder.setSelectionIndex(updatedItem.position)
                    }
                }
            }
        }

        setSelectedMedia(SavedSelectedMedia(mediaMap = map))
        notifySelectedCountChanged()

        // The media is read after the entry leaves the map; listeners get its last row and false.
        val mediaFile = selected.getMediaFile(cacheDir)
        if (mediaFile != null)
            forEachListener { it.onItemSelectionChanged(mediaFile, key, selected.bindingAdapterPosition, false) }
        return true
    }

    fun dispatchMediaFileList(mediaFileList: List<MediaFile>, bundle: Bundle?) =
        forEachListener { it.onMediaFileListChanged(mediaFileList, bundle) }

    /**
     * Does nothing with fewer than two entries. After sorting and moving, only the span between
     * the two positions is renumbered: a move from 3 to 1 rewrites indices 1 through 3.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val selection = selectedMedia
        val items = selection.mediaMap.values.toMutableList()
        if (items.size <= 1) return

        items.sort()
        items.moveItem(fromPosition, toPosition)

        val activeAdapters = groupAdaptersBySelectionKey()
        val map = selection.mediaMap.toMutableMap()
        val startIndex = minOf(fromPosition, toPosition)
        val endIndex = maxOf(fromPosition, toPosition)

        if (items.isNotEmpty() && startIndex <= endIndex) {
            (startIndex..endIndex).forEach { index ->
                val updatedItem = items[index].copy(position = index)
                map[updatedItem.key] = updatedItem
                if (updatedItem.bindingAdapterPosition >= 0) {
                    activeAdapters[updatedItem.key]?.forEach { holder ->
                        if (holder is MediaViewHolder<*>) holder.setSelectionIndex(updatedItem.position)
                    }
                }
            }
        }

        setSelectedMedia(SavedSelectedMedia(mediaMap = map))
    }

    fun removeListener(listener: MediaSelectionListener) {
        listeners.remove(listener)
    }

    /**
     * Keys under which the manager id and the selection are kept in the SavedStateHandle.
     */
    companion object {
        private const val MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_MANAGER_ID =
            "media_file_selection_manager_saved_key_manager_id"
        private const val MEDIA_FILE_SELECTION_MANAGER_SAVED_KEY_SELECTED_MEDIA =
            "media_file_selection_manager_saved_key_selected_media"
    }

}
