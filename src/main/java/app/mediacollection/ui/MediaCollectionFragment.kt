/*
 * Shows a paged list of media collections and swaps a child list fragment in and out, showing
 * either the chosen collection's files or search results. It also manages child fragments for the
 * permission prompt, the empty state and an optional extra panel. State that must outlive the view
 * lives in savedStateHandle under the KEY_ strings: the loaded and pending results, the config, a
 * permission snapshot, per-list saved states and the search flag. View-bound fields are cleared in
 * onDestroyViewBinding. prepare feeds a cached paging flow into the adapter, whose load-state
 * listener decides which container is visible. Clicks and queries go through handleResult, which
 * defers work into pendingResult while state is saved; onResume replays it.
 */
package app.mediacollection.ui

import filelist.MediaFileListFragment
import permission.ui.BasePermissionFragment
import permission.ui.PermissionCallback
import app.androidext.gone
import app.androidext.show
import com.galdafen.cropvideos.R
import app.androidext.showToast
import app.androidext.allGranted
import app.androidext.withArguments
import app.androidext.isNetworkAvailable
import app.androidext.removeFragmentByTag
import app.livedata.setIfChanged
import app.log.logThrowableError
import app.search.BaseMediaSearchFragment
import bcl.util.nullIfBlank
import bcl.util.safeCoroutineScope
import bcl.util.toNameUuid
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.viewbinding.ViewBinding
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult
import com.galdafen.droid.picker.provider.exception.ApiLimitException
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.data.config.MediaCollectionConfig
import com.galdafen.droid.picker.ui.data.config.paging.PagingConfigCompat
import com.galdafen.droid.picker.ui.fragment.collection.data.MediaListRequest
import com.galdafen.droid.picker.ui.fragment.collection.data.Result
import com.galdafen.droid.picker.ui.fragment.collection.data.SavedMediaListState
import com.galdafen.droid.picker.ui.fragment.permission.utils.PermissionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import app.ui.BaseBindingFragment
import app.emptymedia.DefaultEmptyMediaFragment
import app.emptymedia.EmptyMediaFragment

/**
 * The generic C is checked by a cast in handleResult: a clicked collection that is not a C makes
 * that call return false without replacing the list.
 */
abstract class MediaCollectionFragment<M : MediaFile, C : MediaCollection, VB : ViewBinding> :
    BaseBindingFragment<VB>(),
    MediaCollectionListAdapter.CollectionClickListener,
    PermissionCallback {

    /**
     * Config whose paging flow is being collected. prepare compares it with collectionConfig to
     * skip a restart, and it is nulled with the view so a new view always starts collecting again.
     */
    private var loadedConfig: MediaCollectionConfig? = null
    /**
     * Collector of the paging flow into the adapter; each prepare cancels and joins the previous
     * one before starting.
     */
    private var configJob: Job? = null
    private var listAdapter: MediaCollectionListAdapter? = null
    /**
     * Debounced search job; a newer query or cancelSearch cancels it before it reaches
     * handleResult.
     */
    private var searchJob: Job? = null
    private var listContainer: FrameLayout? = null
    private var extraContainer: FrameLayout? = null
    /**
     * True after a refresh failed or produced no items. onResume then schedules one refresh and
     * clears it.
     */
    private var emptyState: Boolean = false
    /**
     * Whether ensureExtraFragment found or created an extra fragment; the NotLoading branch passes
     * it to show() for extraContainer.
     */
    private var extraAttached: Boolean = false
    /**
     * Filled in onCreate from getSavedCollections and emptied in onDestroy.
     */
    val collectionItems: ArrayList<Permission> by lazy { arrayListOf() }

    /**
     * Recomputed through the subclass on every read, so code that needs one consistent value reads
     * it once into a local.
     */
    private val currentPermissionStatus: PermissionStatus
        get() = resolvePermissionStatus()

    private val searchFragmentTag: String
        get() = "search_fragment_$sessionId"

    /**
     * Internet status counts as granted only while the network is available. A local status counts
     * as granted when it has no results or when allGranted holds for them.
     */
    protected fun isPermissionGranted(status: PermissionStatus = currentPermissionStatus): Boolean =
        when (status) {
            is PermissionStatus.Internet -> isNetworkAvailable
            is PermissionStatus.Local -> status.result.isEmpty() || status.result.allGranted()
        }

    val isLoading: Boolean
        get() = loadingLiveData(collectionFragmentId).value == true

    val isSearchActive: Boolean
        get() = searchActiveData.value == true

    /**
     * Looked up by collectionFragmentId; setSearchActivated casts it to MutableLiveData to write
     * it.
     */
    val searchActiveData: LiveData<Boolean>
        get() = liveDataFor(collectionFragmentId)

    protected open fun getCustomCollectionId(): String? = null

    protected open fun createEmptyFragment(): EmptyMediaFragment = DefaultEmptyMediaFragment()

    protected open fun createExtraFragment(): BaseMediaSearchFragment<*>? = null

    /**
     * Values of zero or below mean no cap, because buildPagingConfig keeps only positive values.
     */
    protected open fun getMaxPageSize(): Int = -1

    protected open fun createDefaultConfig(): MediaCollectionConfig = MediaCollectionConfig.Builder().build()

    /**
     * A toast appears only for ApiLimitException, while every error, including that one, is
     * logged.
     */
    protected open fun onLoadError(throwable: Throwable) {
        if (throwable is ApiLimitException) {
            context.showToast(R.string.api_limit_reached)
        }
        logThrowableError(throwable, "Can not load data for media collection.", "bcl_file_picker")
    }

    protected open fun onCollectionSelected(collection: MediaCollection, position: Int) {}

    protected open fun getEnterAnimation(): Int = R.anim.media_list_enter

    protected open fun getExitAnimation(): Int = 0

    /**
     * Saves the search flag first so onCreate can restore it. It then cancels both jobs and drops
     * every view-bound reference, so a new view never reuses the old adapter or containers. A
     * deferred result is dropped here as well.
     */
    override fun onDestroyViewBinding(viewBinding: VB) {
        super.onDestroyViewBinding(viewBinding)
        savedStateHandle[KEY_SEARCH_ACTIVATED] = isSearchActive
        searchJob?.cancel()
        searchJob = null
        configJob?.cancel()
        configJob = null
        emptyState = false
        pendingResult = null
        listAdapter?.savedStateHandle = null
        listAdapter?.setCollectionClickListener(null)
        listAdapter?.let { onAdapterReleased(it) }
        listAdapter = null
        loadedConfig = null
        listContainer = null
        extraContainer = null
    }

    /**
     * Keys the per-list saved state. A collection with id 7 gives "collection:7" and the query
     * "cats" gives "search:cats", so each one restores only its own state.
     */
    protected open fun createStateKey(result: Result): String = 
        when (result) {
            is Result.MediaCollectionResult -> "collection:${result.collection.id.toString()}"
            is Result.MediaSearchResult -> "search:${result.searchQuery}"
        }

    /**
     * The enter transition is postponed only when a flow is already cached for this id; the
     * refresh-error branch below resumes it.
     */
    override fun onViewBindingCreated(viewBinding: VB, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        if (cacheViewModel.isImageCached(collectionFragmentId)) {
            postponeEnterTransition()
        }
        emptyState = false
        // Both containers start hidden; the NotLoading branch reveals them once the refreshed list
        // has items.
        listContainer = createMainContainer(viewBinding, savedInstanceState)?.apply { gone() }
        extraContainer = createExtraContainer(viewBinding, savedInstanceState)?.apply { gone() }
        val adapter = createAdapter()
        listAdapter = adapter.also { adapterInstance ->
            adapterInstance.savedStateHandle = savedStateHandle
            adapterInstance.config = collectionConfig
            adapterInstance.addLoadStateListener { states ->
                val shouldDispatchEmpty = adapterInstance.itemCount <= 0
                when (val refreshState = states.refresh) {
                    is LoadState.Error -> {
                        // A failed refresh counts as empty so onResume retries it. The empty view
                        // stays hidden because the error goes to onLoadError instead.
                        emptyState = true
                        layoutBinding.emptyMediaContainer.gone()
                        onLoadError(refreshState.error)
                        if (cacheViewModel.isImageCached(collectionFragmentId)) {
                            // Listens on the parent when it is a ViewGroup, otherwise on the root,
                            // and starts the postponed transition just before that view next
                            // draws.
                            val parent = viewBinding.root.parent
                            val reference = when(parent){
                                is ViewGroup -> parent
                                else -> viewBinding.root
                            }
                            OneShotPreDrawListener.add(reference) {
                                startPostponedEnterTransition()
                            }
                        }
                    }

                    is LoadState.Loading -> {
                        layoutBinding.emptyMediaContainer.gone()
                    }

                    is LoadState.NotLoading -> {
                        // Without permission the permission UI owns the screen, so neither the
                        // empty view nor the list is revealed here.
                        if (isPermissionGranted()) {
                            emptyState = shouldDispatchEmpty
                            if (shouldDispatchEmpty) {
                                layoutBinding.emptyMediaContainer.show()
                            } else {
                                listContainer?.show()
                                extraContainer?.show(extraAttached)
                            }
                        }
                    }
                }
                // Append and prepend failures are only reported; they change neither visibility
                // nor emptyState.
                when (val appendState = states.append) {
                    is LoadState.Error -> {
                        onLoadError(appendState.error)
                    }

                    is LoadState.Loading -> Unit
                    is LoadState.NotLoading -> Unit
                }
                when (val prependState = states.prepend) {
                    is LoadState.Error -> {
                        onLoadError(prependState.error)
                    }

                    is LoadState.Loading -> Unit
                    is LoadState.NotLoading -> Unit
                }
            }
            adapterInstance.setCollectionClickListener(this)
            setupAdapter(adapterInstance, savedInstanceState)
        }
        // Each ensure call reuses a fragment already in its container, such as one restored by the
        // fragment manager, before creating a new one.
        ensureExtraFragment()
        ensurePermissionFragment()
        ensureEmptyFragment()
    }

    protected open fun getPageSizeOverride(): Int = -1

    /**
     * Raises each paging value to the override when the source value is smaller, then lowers it to
     * the max when the source value is larger. Both checks compare against the source, not the
     * partly built builder. Example: source pageSize 20 with override 30 gives 30. Source 100 with
     * max 40 gives 40. Source 20 with override 10 and no max stays 20.
     */
    protected open fun buildPagingConfig(): PagingConfigCompat {
        val source = collectionConfig.pagingConfigCompat
        val builder = source.buildUpon()
        val override = getPageSizeOverride().takeIf { it > 0 }
        val maxOverride = getMaxPageSize().takeIf { it > 0 }
        if (override != null) {
            if (source.pageSize < override) {
                builder.setPageSize(override)
            }
            if (source.prefetchDistance < override) {
                builder.setPrefetchDistance(override)
            }
            if (source.initialLoadSize < override) {
                builder.setInitialLoadSize(override)
            }
        }
        if (maxOverride != null) {
            if (source.pageSize > maxOverride) {
                builder.setPageSize(maxOverride)
            }
            if (source.prefetchDistance > maxOverride) {
                builder.setPrefetchDistance(maxOverride)
            }
            if (source.initialLoadSize > maxOverride) {
                builder.setInitialLoadSize(maxOverride)
            }
        }
        return builder.build()
    }

    /**
     * Internet status never forces a reload. A local status forces one when any photo or video
     * entry is PartialGranted, so the list reloads even when the status equals the one already
     * loaded.
     */
    override fun onPermissionsUpdated() {
        val status = currentPermissionStatus
        if (status is PermissionStatus.Internet) {
            updatePermissionComponents(status, force = false)
            return
        }
        val local = status as PermissionStatus.Local
        // Partial grant of photo or video access forces a refresh
        val selectiveGranted = local.result.asSequence()
            .filter { permission ->
                when (permission.permission) {
                    is Permission.Photos -> true
                    is Permission.Videos -> true
                    else -> false
                }
            }
            .any { it is PermissionResult.PartialGranted }
        if (selectiveGranted) {
            updatePermissionComponents(status, force = true)
        } else {
            updatePermissionComponents(status, force = false)
        }
    }

    open val placeholderDrawable: Drawable? get() = null

    protected open fun onRefreshed() {}

    protected open fun onPermissionStatusChanged(status: PermissionStatus) {}

    /**
     * A blank query restores the selected collection, or removes the list when none is selected.
     * Otherwise the list is removed at once and the search runs 800 ms later, unless a newer call
     * cancels it first.
     */
    fun performSearch(query: String, extras: Bundle?) {
        if (!hasView) return
        if (!isPermissionGranted()) return
        searchJob?.cancel()
        if (query.nullIfBlank() == null) {
            val collection = listAdapter?.selectedCollection
            if (collection != null) {
                handleResult(Result.MediaCollectionResult(collection), skipSavedState = false)
            } else {
                removeListFragment()
            }
            return
        }
        searchJob = lifecycleScope.launch {
            // Mark search as active
            markSearchLoading()
            // Save current list state before removing
            if (loadedResult is Result.MediaCollectionResult) {
                saveListFragmentState()
            }
            // Remove current list fragment
            childFragmentManager.removeFragmentByTag(listFragmentTag)
            // A newer query cancels this job while it waits
            delay(800)
            handleResult(Result.MediaSearchResult(query, extras), skipSavedState = false)
        }
    }

    /**
     * Posts the refresh to the root view's queue, so it runs after the current call returns rather
     * than inside it.
     */
    fun scheduleRefresh() {
        if (!hasView) return
        binding.root.post { refreshAdapter() }
    }

    /**
     * With refresh set during an active search, this re-runs the current query. Otherwise it ends
     * any search without reloading and loads the clicked collection only if it differs from the
     * loaded one or refresh is set. onCollectionSelected runs on every path that passes the view
     * and permission checks.
     */
    override fun onCollectionItemClicked(collection: MediaCollection, position: Int, refresh: Boolean) {
        if (!hasView) return
        if (!isPermissionGranted()) return
        val currentResult = loadedResult
        if (refresh && isSearchActive && currentResult is Result.MediaSearchResult) {
            markSearchLoading()
            handleResult(currentResult, skipSavedState = false)
        } else {
            cancelSearch(loadLastCollection = false)
            val previousCollection = (currentResult as? Result.MediaCollectionResult)?.collection
            if (refresh || collection != previousCollection) {
                handleResult(Result.MediaCollectionResult(collection), skipSavedState = false)
            }
        }
        onCollectionSelected(collection, position)
    }

    /**
     * Clears the search flag. When loadLastCollection is set, it reloads the selected collection
     * if no list fragment is shown or a different collection is loaded; with nothing selected, it
     * removes the list.
     */
    fun cancelSearch(loadLastCollection: Boolean = true) {
        if (!hasView) return
        searchJob?.cancel()
        searchJob = null
        setSearchActivated(false)
        if (!loadLastCollection) return
        val collection = listAdapter?.selectedCollection ?: run {
            removeListFragment()
            return
        }
        // True when listContainer holds no list fragment.
        val shouldReplace = getListFragment()?.let { false } ?: true
        val currentCollection = (loadedResult as? Result.MediaCollectionResult)?.collection
        if (shouldReplace || collection != currentCollection) {
            handleResult(Result.MediaCollectionResult(collection), skipSavedState = false)
        }
    }

    /** Asks for the media permission again (from a list inside, or the partial-access notice). */
    fun requestPermission() {
        // Adds the permission fragment first if its container is empty; the call does nothing when
        // the subclass supplies no fragment.
        ensurePermissionFragment()?.requestPermission()
    }

    fun dismissPermissionPrompt() {
        ensurePermissionFragment()?.requestPermission()
    }

    fun markSearchLoading() {
        setSearchActivated(true)
    }

    /**
     * Runs before any view exists, so listAdapter is still null and only the LiveData takes the
     * restored flag; onResume applies the adapter lock later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extraAttached = false
        val isSearchActive = savedStateHandle.get<Boolean>(KEY_SEARCH_ACTIVATED) ?: false
        setSearchActivated(isSearchActive)
        collectionItems.clear()
        collectionItems.addAll(getSavedCollections())
        cacheViewModel.clearImage()
    }

    override fun onDestroy() {
        super.onDestroy()
        cacheViewModel.clearImage()
        extraAttached = false
        collectionItems.clear()
        loadedPermission = null
    }

    /**
     * Re-applies the adapter lock and the permission UI. Then it replays a result deferred while
     * state was saved, or else retries once after an empty or failed load.
     */
    override fun onResume() {
        super.onResume()
        listAdapter?.locked = isSearchActive
        updatePermissionComponents()
        val pending = pendingResult
        if (pending != null) {
            handleResult(pending, skipSavedState = false)
            pendingResult = null
        } else if (emptyState) {
            scheduleRefresh()
            emptyState = false
        }
    }

    /**
     * Removes the list while permission is missing, then starts paging through prepare if the
     * config changed.
     */
    override fun onStart() {
        super.onStart()
        if (!isPermissionGranted()) {
            removeListFragment()
        }
        prepare()
    }

    /**
     * Returns early when the current config is already being collected. The new job cancels and
     * joins the previous one, so two collectors never submit to the adapter at once. The flow
     * comes from cacheViewModel under collectionFragmentId, with buildPagingFlow as the loader.
     */
    fun prepare() {
        if (!hasView) return
        val config = collectionConfig
        if (loadedConfig == config) return
        val previousJob = configJob
        removeListFragment()
        configJob = lifecycleScope.launch {
            previousJob?.cancelAndJoin()
            val adapterInstance = listAdapter ?: return@launch
            val pagingFlow = cacheViewModel.getOrLoadImage(collectionFragmentId) {
                buildPagingFlow()
            }
            safeCoroutineScope {
                pagingFlow.collectLatest(adapterInstance::submitData)
            }
        }
        // Both values are set synchronously, so a repeated prepare before the job runs returns
        // early, and updatePermissionComponents can compare later statuses against this one.
        loadedPermission = currentPermissionStatus
        loadedConfig = config
    }

    /**
     * Returns the fragment already in extraContainer if there is one; otherwise it commits the
     * subclass's fragment under searchFragmentTag. With no container it returns null without
     * touching extraAttached.
     */
    fun ensureExtraFragment(): BaseMediaSearchFragment<*>? {
        val container = extraContainer ?: return null
        val existing = childFragmentManager.findFragmentById(container.id) as? BaseMediaSearchFragment<*>
        if (existing != null) {
            extraAttached = true
            return existing
        }
        val created = createExtraFragment() ?: run {
            extraAttached = false
            return null
        }
        extraAttached = true
        childFragmentManager.beginTransaction()
            .replace(container.id, created, searchFragmentTag)
            .commit()
        return created
    }

    /**
     * Always yields a fragment, since createEmptyFragment is non-null. The commit is asynchronous,
     * so a freshly returned fragment may not be attached yet.
     */
    private fun ensureEmptyFragment(): EmptyMediaFragment {
        val container = layoutBinding.emptyMediaContainer
        val existing = childFragmentManager.findFragmentById(container.id) as? EmptyMediaFragment
        if (existing != null) return existing
        val newFragment = createEmptyFragment()
        childFragmentManager.beginTransaction()
            .replace(container.id, newFragment, emptyFragmentTag)
            .commit()
        return newFragment
    }

    private fun ensurePermissionFragment(): BasePermissionFragment<*>? {
        val container = layoutBinding.permissionContainer
        val existing = childFragmentManager.findFragmentById(container.id) as? BasePermissionFragment<*>
        if (existing != null) return existing
        val newFragment = createPermissionFragment() ?: return null
        childFragmentManager.beginTransaction()
            .replace(container.id, newFragment, permissionFragmentTag)
            .commit()
        return newFragment
    }

    /**
     * When granted, this hides the permission UI. It reloads only if prepare has recorded a config
     * and either force is set or the status differs from the recorded one. A reload hides the
     * empty view, removes the list and posts an adapter refresh. When denied, the content
     * containers hide and the permission container shows. The subclass hears about the status in
     * both cases.
     */
    fun updatePermissionComponents(
        status: PermissionStatus = currentPermissionStatus,
        force: Boolean = false
    ) {
        if (isPermissionGranted(status)) {
            layoutBinding.permissionContainer.gone()
            val previousStatus = loadedPermission
            val shouldRefreshList = loadedConfig != null && (force || previousStatus != status)
            if (shouldRefreshList) {
                loadedPermission = status
                layoutBinding.emptyMediaContainer.gone()
                removeListFragment()
                scheduleRefresh()
                listAdapter?.notifyDataSetChanged()
            }
        } else {
            removeListFragment()
            layoutBinding.emptyMediaContainer.gone()
            layoutBinding.permissionContainer.show()
            extraContainer?.gone()
            listContainer?.gone()
        }
        onPermissionStatusChanged(status)
    }

    /**
     * Resolution order is the stored id, then the subclass id, then a non-blank config id, then
     * sessionId. Only that last case writes the id back, so later reads return the same value.
     */
    val collectionFragmentId: String
        get() = savedStateHandle.get<String>(KEY_COLLECTION_FRAGMENT_ID) ?: getCustomCollectionId()
            ?: collectionConfig.id?.nullIfBlank()
            ?: "$sessionId".also { savedStateHandle[KEY_COLLECTION_FRAGMENT_ID] = it }

    /**
     * Set only by handleResult, after a list transaction has been committed.
     */
    var loadedResult: Result?
        get() = savedStateHandle[KEY_LOADED_RESULT]
        private set(value) {
            savedStateHandle[KEY_LOADED_RESULT] = value
        }

    /**
     * The first read stores the default config, so later reads return the stored value rather than
     * building a new one.
     */
    val collectionConfig: MediaCollectionConfig
        get() = savedStateHandle.get<MediaCollectionConfig>(KEY_COLLECTION_CONFIG) ?: createDefaultConfig().also {
            savedStateHandle[KEY_COLLECTION_CONFIG] = it
        }

    /**
     * Set when handleResult runs after state is saved; onResume replays it and then clears it.
     */
    private var pendingResult: Result?
        get() = savedStateHandle[KEY_PENDING_RESULT]
        set(value) {
            savedStateHandle[KEY_PENDING_RESULT] = value
        }

    /**
     * Status recorded at prepare or at a reload, which updatePermissionComponents compares with
     * the current one.
     */
    private var loadedPermission: PermissionStatus?
        get() = savedStateHandle[KEY_LOADED_PERMISSION]
        private set(value) {
            savedStateHandle[KEY_LOADED_PERMISSION] = value
        }

    protected abstract fun createListFragment(request: MediaListRequest): MediaFileListFragment<*>

    protected abstract fun createPermissionFragment(): BasePermissionFragment<*>?

    protected abstract fun createAdapter(): MediaCollectionListAdapter

    protected abstract fun setupAdapter(adapter: MediaCollectionListAdapter, savedInstanceState: Bundle?)

    protected abstract fun createPagingSource(): PagingSource<*, *>

    protected abstract fun createMainContainer(
        viewBinding: VB,
        savedInstanceState: Bundle?
    ): FrameLayout?

    protected abstract fun createExtraContainer(
        viewBinding: VB,
        savedInstanceState: Bundle?
    ): FrameLayout?

    protected open fun onAdapterReleased(adapter: MediaCollectionListAdapter) {}

    abstract fun resolvePermissionStatus(): PermissionStatus

    protected abstract fun getSavedCollections(): List<Permission>

    /**
     * Builds the Pager on the Default dispatcher. The cast assumes the subclass source is keyed by
     * Int and yields MediaCollection items.
     */
    private suspend fun buildPagingFlow(): Flow<PagingData<MediaCollection>> = withContext(Dispatchers.Default) {
        val config = buildPagingConfig().toPagingConfig()
        @Suppress("UNCHECKED_CAST")
        Pager(config) { createPagingSource() as PagingSource<Int, MediaCollection> }.flow
    }

    /**
     * Returns false and leaves loadedResult unchanged in these cases: state is saved (the result
     * is then deferred), permission is missing, the fragment is being removed, there is no list
     * container, or the collection is not a C. skipSavedState set to true keeps the new list from
     * restoring earlier state.
     */
    private fun handleResult(result: Result, skipSavedState: Boolean): Boolean {
        if (isStateSaved) {
            pendingResult = result
            return false
        }
        if (!isPermissionGranted()) {
            return false
        }
        if (isRemoving) return false
        when (result) {
            is Result.MediaCollectionResult -> {
                val container = listContainer ?: return false
                val collection = result.collection as? C ?: return false
                // Stores the outgoing list's state under its own key before replacing it, so
                // switching back can restore it.
                saveListFragmentState()
                val stateKey = createStateKey(result)
                // State stored earlier under this key, e.g. "collection:7", is applied to the new
                // fragment before it is added.
                val savedState = savedStateHandle.get<SavedMediaListState>(KEY_SAVED_STATE)?.stateMap?.get(stateKey)
                val newFragment = createListFragment(MediaListRequest.Collection(collection)).apply {
                    if (!skipSavedState && savedState != null) {
                        setInitialSavedState(savedState)
                    }
                    withArguments {
                        // saveListFragmentState reads this argument back to know where to store
                        // the fragment's state.
                        putString("extra_media_list_fragment_saved_state_key", stateKey)
                        putString("media_list_fragment_cache_key", collection.cacheKey.toString())
                    }
                }
                childFragmentManager.beginTransaction()
                    .setCustomAnimations(getEnterAnimation(), getExitAnimation())
                    .replace(container.id, newFragment, listFragmentTag)
                    .commit()
            }

            is Result.MediaSearchResult -> {
                val container = listContainer ?: return false
                val newFragment = createListFragment(
                    MediaListRequest.SearchQuery(result.searchQuery, result.extras)
                ).apply {
                    withArguments {
                        // The cache key is derived from the query text rather than a collection
                        // id.
                        putString("media_list_fragment_cache_key", result.searchQuery.toNameUuid().toString())
                    }
                }
                // Search lists get no state-key argument, so saveListFragmentState stores nothing
                // for them later.
                saveListFragmentState()
                childFragmentManager.beginTransaction()
                    .setCustomAnimations(getEnterAnimation(), getExitAnimation())
                    .replace(container.id, newFragment, listFragmentTag)
                    .commit()
            }
        }
        loadedResult = result
        return true
    }

    /**
     * Refreshes the paged collection list, then lets the subclass react through onRefreshed.
     */
    private fun refreshAdapter() {
        val adapterInstance = listAdapter ?: return
        adapterInstance.refresh()
        onRefreshed()
    }

    /**
     * Saving runs even when this lookup by container finds nothing, because saving looks the
     * fragment up by tag instead.
     */
    private fun removeListFragment() {
        saveListFragmentState()
        val fragment = getListFragment() ?: return
        childFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()
    }

    /**
     * Returns null only when no fragment has the list tag. A fragment without a state key, or
     * without savable state, is returned with nothing stored. Existing entries are copied into a
     * new map, so entries under other keys are kept.
     */
    private fun saveListFragmentState(): Fragment? {
        val fragment = childFragmentManager.findFragmentByTag(listFragmentTag) ?: return null
        val stateKey = fragment.arguments?.getString("extra_media_list_fragment_saved_state_key") ?: return fragment
        val savedState = childFragmentManager.saveFragmentInstanceState(fragment) ?: return fragment
        val currentStates = savedStateHandle.get<SavedMediaListState>(KEY_SAVED_STATE)?.stateMap?.toMutableMap() ?: hashMapOf()
        currentStates[stateKey] = savedState
        savedStateHandle[KEY_SAVED_STATE] = SavedMediaListState(currentStates)
        return fragment
    }

    /**
     * Each key is a getter returning a fixed string; the literal text is what ties the saved
     * entries to their readers.
     */
    private val KEY_COLLECTION_FRAGMENT_ID: String
        get() = "media_collection_fragment_saved_key_collection_fragment_id"

    private val KEY_LOADED_RESULT: String
        get() = "media_collection_fragment_saved_key_loaded_result"

    private val KEY_COLLECTION_CONFIG: String
        get() = "media_collection_fragment_saved_key_collection_config"

    private val KEY_PENDING_RESULT: String
        get() = "media_collection_fragment_saved_key_pending_result"

    private val KEY_SAVED_STATE: String
        get() = "media_collection_fragment_saved_key_media_list_state"

    private val KEY_LOADED_PERMISSION: String
        get() = "media_collection_fragment_saved_key_loaded_permission"

    private val KEY_SEARCH_ACTIVATED: String
        get() = "media_collection_fragment_saved_key_search_activated"

    /**
     * Locks the adapter while searching. Before a view exists, listAdapter is null, so only the
     * LiveData changes.
     */
    private fun setSearchActivated(isActivated: Boolean) {
        listAdapter?.locked = isActivated
        (searchActiveData as MutableLiveData<Boolean>).setIfChanged(isActivated)
    }

    /**
     * The list fragment is found by this tag in saveListFragmentState and removed by it in
     * performSearch, while getListFragment looks it up by container id.
     */
    private val listFragmentTag: String
        get() = "media_list_fragment_$sessionId"

    private val emptyFragmentTag: String
        get() = "empty_media_fragment_$sessionId"

    private val permissionFragmentTag: String
        get() = "permission_fragment_$sessionId"

    /**
     * Returns null when there is no container, or when the container holds no fragment or one of
     * another type.
     */
    private fun getListFragment(): MediaFileListFragment<*>? {
        val container = listContainer ?: return null
        return childFragmentManager.findFragmentById(container.id) as? MediaFileListFragment<*>
    }

    companion object
}
