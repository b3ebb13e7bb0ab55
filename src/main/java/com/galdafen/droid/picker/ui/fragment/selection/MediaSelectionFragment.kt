/*
 * Shows the user's picked media in a list and copies each remote item to a local file so that the
 * picked files can be handed on with local uris. When the view is created, the items are loaded
 * from the selection manager and downloads are started. A network observer retries failed uris
 * once the connection returns. Downloads run one after another, because each job joins the job
 * before it. Their results go into a parcelable state that is stored in the nearest
 * MediaFragmentCore's SavedStateHandle. The shared loading LiveData stays true while any uri is
 * still in selectedUriSet.
 */
package com.galdafen.droid.picker.ui.fragment.selection

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.viewbinding.ViewBinding
import androidext.isHttpUri
import androidext.showToastCompat
import app.download.FileDownloader
import livedata.observeWith
import livedata.setIfChanged
import log.logAndRethrow
import app.mediaselection.MediaSelectionManager
import app.playback.EventCallback
import app.picker.swipe.MediaMoveCallback
import ui.BaseBindingFragment
import util.ensureDelay
import util.newUuid
import util.nowMillis
import com.galdafen.droid.common.network.data.Status
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.MediaSelectionConfig
import com.galdafen.droid.picker.ui.data.media.DownloadedMediaFile
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.MediaFragmentCore
import adapters.MediaSelectionListAdapter
import state.MediaDownloadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import move.MovePosition
import recycler.refresh
import res.StringIds

abstract class MediaSelectionFragment<VB : ViewBinding> : BaseBindingFragment<VB>(), EventCallback {
    /**
     * The most recent download job. Each new job joins this one, so downloads run in the order
     * they were started.
     */
    private var downloadJob: Job? = null

    @CallSuper
    override fun onDestroyViewBinding(viewBinding: VB) {
        super.onDestroyViewBinding(viewBinding)
        // Cancels any publish that is still running, since it was launched in the view lifecycle
        // scope that is ending here.
        bindJob?.cancel()
        bindJob = null
        selectedUriSet.clear()
        if (adapter != null) {
            // Hands the adapter to subclasses one last time, before its listener is removed and
            // the reference is dropped.
            onAdapterReady(adapter!!)
        }
        adapter?.removeListener(this)
        adapter = null
    }

    @CallSuper
    override fun onViewBindingCreated(viewBinding: VB, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        val selectionManager = getSelectionManager()
        val listAdapter = createAdapter()
        adapter = listAdapter
        listAdapter.setSelectionConfig(getSelectionConfig())
        listAdapter.setMediaTheme(getMediaTheme())
        val networkState = FileDownloader.getInstance(context)
        // In-progress uris from a previous view are forgotten, so the loading flag is rebuilt only
        // by new downloads.
        selectedUriSet.clear()

        viewLifecycleOwner.lifecycleScope.launch {
            val mediaList = selectionManager.loadMediaFiles()
            if (mediaList.isNotEmpty()) {
                listAdapter.setItems(mediaList.toMutableList())
                // Downloads are started at load only when the network is up; local uris skip
                // downloading inside downloadMedia anyway.
                if (networkState.isNetworkAvailable()) {
                    for (item in mediaList) {
                        downloadMedia(item.uri)
                    }
                }
            }
        }

        listAdapter.addListener(this)
        listAdapter.setItemTouchHelper(ItemTouchHelper(MediaMoveCallback(listAdapter, this)))
        onViewReady(viewBinding, listAdapter, savedInstanceState)

        networkState
            .getNetworkAvailable()
            .observeWith(viewLifecycleOwner) { isAvailable ->
                if (isAvailable) {
                    // The failed set is emptied before the retries start, so that any retry that
                    // fails again adds its uri back to a fresh set.
                    val failedSet = getSavedState().failedUriSet
                    saveSelectionState(getSavedState().copy(failedUriSet = emptySet()))
                    failedSet.forEach { uri ->
                        downloadMedia(uri)
                    }
                }
            }
    }

    /**
     * Resolves one uri to a download state: local uris become Idle, uris already in
     * downloadedUriMap become Downloaded, and the rest are queued as a download job.
     */
    private fun downloadMedia(mediaUri: Uri) {
        if (!mediaUri.isHttpUri()) {
            adapter?.updateState(mediaUri, MediaDownloadState.Idle())
            return
        }

        // These are copies taken when the call is made. The job adds only this uri's result to
        // the latest saved state and then writes it back.
        val downloaded = getSavedState().downloadedUriMap.toMutableMap()
        val failed = getSavedState().failedUriSet.toMutableSet()
        val downloadedUri = downloaded[mediaUri]
        if (downloadedUri != null) {
            adapter?.updateState(mediaUri, MediaDownloadState.Downloaded(mediaUri, downloadedUri))
            return
        }

        val previousDownloadJob = downloadJob
        // Launched in the fragment's lifecycleScope, not the view's, so a download can outlive the
        // view; the adapter?. calls then do nothing.
        downloadJob = lifecycleScope.launch {
            val parentFragment = getMediaParent() ?: return@launch
            // With no parent or no download directory, the job ends without changing any state.
            val downloadDir = parentFragment.getSessionDownloadDirectory() ?: return@launch
            // At least 100 MB of free space is required
            if (downloadDir.usableSpace < 104857600L) {
                showToastCompat(context, StringIds.not_enough_storage)
                return@launch
            }

            (getLoadingLiveData() as MutableLiveData<Boolean>).setIfChanged(true)
            val startTime = nowMillis()
            // A random UUID name keeps each download's file apart from the others in the session
            // directory.
            val targetFile = downloadDir.resolve(newUuid().toString())
            val targetUri = Uri.fromFile(targetFile)

            getSelectedUriSet().add(mediaUri)
            updateSelectionState()
            // Downloading is shown before the wait on the previous job, so queued items already
            // appear busy, and startTime already counts the queue time.
            adapter?.updateState(mediaUri, MediaDownloadState.Downloading(mediaUri, targetUri))
            previousDownloadJob?.join()

            val downloadStatus = FileDownloader.getInstance(context).download(mediaUri, targetUri)

            // The state is read again because other jobs, or the network observer, may have
            // written it during the download.
            val latestState = getSavedState()
            val latestDownloaded = latestState.downloadedUriMap.toMutableMap()
            val latestFailed = latestState.failedUriSet.toMutableSet()
            if (downloadStatus is Status.Failed) {
                latestFailed.add(mediaUri)
            } else if (downloadStatus is Status.Success) {
                latestDownloaded[mediaUri] = targetUri
            }

            saveSelectionState(value = SelectionSavedState(latestDownloaded, latestFailed))

            // Keep the downloading state visible for at least 1.5 seconds
            val timeTaken = (nowMillis() - startTime).coerceIn(0L, 1500L)
            val remainingDelay = 1500L - timeTaken
            if (remainingDelay > 0) {
                delay(remainingDelay)
            }

            val downloadState = when (downloadStatus) {
                is Status.Failed -> MediaDownloadState.Failed(mediaUri, downloadStatus.cause)
                is Status.Success -> MediaDownloadState.Downloaded(mediaUri, targetUri)
            }

            // The uri is removed only after the delay, so the loading flag stays true for at least
            // the whole visible window.
            getSelectedUriSet().remove(mediaUri)
            adapter?.updateState(mediaUri, downloadState)
            updateSelectionState()
        }
    }

    private fun getSelectionManager(): MediaSelectionManager {
        // Returns the nearest MediaFragmentCore's manager; if there is none, an
        // IllegalStateException is passed to logAndRethrow.
        return getMediaParent()?.getSelectionManager()
            ?: logAndRethrow(IllegalStateException("No selection manager found"), tag = "bcl_file_picker")
    }

    /**
     * Holds the uris whose download job has started and not yet finished; it drives the loading
     * flag.
     */
    private val selectedUriSet by lazy {
        mutableSetOf<Uri>()
    }

    private fun getSelectedUriSet(): MutableSet<Uri> {
        return selectedUriSet
    }

    private fun getMediaParent(): MediaFragmentCore? {
        // Starts at this fragment's parent, not the fragment itself, and climbs until it finds the
        // first MediaFragmentCore, or reaches the root and returns null.
        fun Fragment.findMediaParent(): MediaFragmentCore? {
            var current: Fragment? = this.parentFragment
            while (current != null) {
                if (current is MediaFragmentCore) {
                    return current
                }
                current = current.parentFragment
            }

            return null
        }

        return findMediaParent()
    }

    private fun updateSelectionState() {
        // The flag is true exactly while some download is still in progress.
        val loadingLiveData = getLoadingLiveData() as? MutableLiveData<Boolean> ?: return
        loadingLiveData.setIfChanged(getSelectedUriSet().isNotEmpty())
    }

    protected open fun createAdapter(): MediaSelectionListAdapter {
        return MediaSelectionListAdapter()
    }

    @CallSuper
    override fun onEvent(
        action: String, position: Int, item: MediaFile,
        extras: Bundle?
    ) {
        // Only "key_remove_item" is handled: the item is deselected by its id as a string, and
        // every other action is ignored.
        doOnViewBinding {
            when (action) {
                "key_remove_item" -> {
                    getSelectionManager().deselect(item.id.toString())
                }
            }
        }
    }

    /**
     * Publishes the selected media files to the selection manager.
     */
    protected fun publishSelectedMedia(extras: Bundle? = null) {
        // Each publish waits for the one before it, so the lists are dispatched in call order.
        val previousJob = bindJob

        bindJob = viewLifecycleOwner.lifecycleScope.launch {
            // wait for the previous job to finish
            previousJob?.join()

            val mediaFiles = getSelectedMediaFiles()
            getSelectionManager().dispatchMediaFileList(
                mediaFiles = mediaFiles,
                extras = extras
            )
        }
    }

    private var bindJob: Job? = null

    protected abstract fun onViewReady(
        viewBinding: VB,
        mediaSelectionListAdapter: MediaSelectionListAdapter,
        savedInstanceState: Bundle?
    )

    override fun getSavedStateHandle(): SavedStateHandle {
        // Uses the parent's handle when there is one, so the saved state is shared with the
        // parent.
        return getMediaParent()?.getSavedStateHandle() ?: super.getSavedStateHandle()
    }

    protected fun getMediaTheme(): MediaTheme {
        return getMediaParent()?.getMediaTheme()
            ?: logAndRethrow(IllegalStateException("No parent media theme found!"), tag = "bcl_file_picker")
    }

    protected suspend fun getSelectedMediaFiles(): List<MediaFile> {
        return ensureDelay {
            // Items whose uri has a local copy are wrapped as DownloadedMediaFile with that file
            // uri; all others are returned unchanged.
            getSelectionManager()
                .loadMediaFiles()
                .map { media ->
                    val downloadedUri = getSavedState().downloadedUriMap[media.uri]
                    if (downloadedUri != null) {
                        DownloadedMediaFile(media, downloadedUri)
                    } else {
                        media
                    }
                }
        }
    }

    private var adapter: MediaSelectionListAdapter? = null
    private val loadingLazy by lazy {
        MutableLiveData(false)
    }

    protected fun getSelectionCount(): Int {
        return getSelectionManager().getSelectedCount()
    }

    protected fun getSelectionConfig(): MediaSelectionConfig {
        return getMediaParent()?.getSelectionConfig()
            ?: logAndRethrow(IllegalArgumentException("Invalid selection config found!"), tag = "bcl_file_picker")
    }

    protected open fun onAdapterReady(mediaSelectionListAdapter: MediaSelectionListAdapter) {
    }

    protected open fun onItemsRangeChanged(previousSize: Int, currentSize: Int) {
    }

    protected open fun onMediaSelectionChanged(media: MediaFile, key: String, selected: Boolean) {
    }

    protected fun getSavedState(): SelectionSavedState {
        // With no value stored under the key, an empty state is returned, so callers never see
        // null.
        return getSavedStateHandle()[defaultSavedStateKey] ?: SelectionSavedState()
    }

    protected fun saveSelectionState(value: SelectionSavedState) {
        getSavedStateHandle()[defaultSavedStateKey] = value
    }

    protected fun getLoadingLiveData(): LiveData<Boolean> = loadingLazy

    /**
     * Moves the item in the manager first and then in the adapter, using the same from and to
     * indices, so the two orders stay the same.
     */
    fun movePosition(movePosition: MovePosition) {
        doOnViewBinding {
            val adapter = adapter ?: return@doOnViewBinding
            getSelectionManager().moveItem(movePosition.from(), movePosition.to())
            adapter.moveItem(movePosition.from(), movePosition.to())
        }
    }

    fun updateSelection(media: MediaFile, key: String, isAdded: Boolean) {
        doOnViewBinding {
            val adapter = adapter ?: return@doOnViewBinding
            val previousSize = adapter.itemCount

            // Adding an item also starts its download, or marks it Idle or Downloaded at once.
            if (isAdded) {
                adapter.addItem(media)
                downloadMedia(media.uri)
            } else {
                adapter.removeItem(media)
            }

            val newSize = adapter.itemCount
            onMediaSelectionChanged(media, key, isAdded)

            // The hook fires only when the count really changed, for example 3 to 4.
            if (newSize != previousSize) {
                onItemsRangeChanged(previousSize, newSize)
            }
        }
    }

    fun refreshAdapter() {
        adapter?.let {
            it.refresh()
        }
    }

    @Keep
    @Parcelize
    data class SelectionSavedState(
        val downloadedUriMap: Map<Uri, Uri> = hashMapOf(),
        val failedUriSet: Set<Uri> = hashSetOf(),
    ) : Parcelable

    companion object {
        /**
         * The single key under which the selection state is read and written in the shared handle.
         */
        private const val defaultSavedStateKey = "media_selection_fragment_saved_key_fragment_state"
    }
}
