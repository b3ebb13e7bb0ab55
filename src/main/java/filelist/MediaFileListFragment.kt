/*
 * Shows a paged list of media files in a RecyclerView, with an empty-state child fragment and a
 * permission child fragment placed over it. onCreate restores the list config and last permission
 * status, onViewBindingCreated builds the adapter and its load-state listener, and onStart calls
 * prepare, which applies the layout and collects a cached paging flow into the adapter. Where
 * state is stored, how permissions are handled and who shows loading all depend on whether a
 * MediaCollectionFragment ancestor exists. Permission checks decide which of the recycler, empty
 * container and permission container is visible, and they trigger reloads through scheduleRefresh.
 * Subclasses supply the adapter, paging source, permission status and initial selection.
 */
package filelist

import app.media3.MediaFileListAdapter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.livedata.setIfChanged
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.insertSeparators
import androidx.paging.map
import androidx.recyclerview.widget.LinearLayoutManager
import app.animation.NonChangingItemAnimator
import app.ui.BaseBindingFragment
import permission.ui.PermissionCallback
import app.mediacollection.ui.MediaCollectionFragment
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult
import com.galdafen.droid.common.widget.recycler.decoration.ItemMarginDecoration
import com.galdafen.droid.picker.provider.exception.ApiLimitException
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.MediaListConfig
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.paging.PagingConfigCompat
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.galdafen.droid.picker.ui.fragment.file.utils.layout.MediaGridLayoutManager
import com.galdafen.droid.picker.ui.fragment.file.utils.layout.MediaStaggeredGridLayoutManager
import com.galdafen.droid.picker.ui.fragment.permission.utils.PermissionStatus
import app.androidext.allGranted
import app.androidext.isNetworkAvailable
import app.androidext.showToast
import bcl.util.safeCoroutineScope
import app.binding2.RecyclerFrameBinding
import app.emptymedia.DefaultEmptyMediaFragment
import app.emptymedia.EmptyMediaFragment
import app.media3.MediaItemEventListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.log.logAndRethrow
import app.log.logThrowableError
import permission.ui.BasePermissionFragment
import com.galdafen.cropvideos.R
import app.androidext.applyTheme
import app.androidext.gone
import app.androidext.show
import app.androidext.smoothScrollToPositionCompat
import androidx.core.view.updatePadding
import com.galdafen.droid.picker.ui.fragment.MediaFragmentCore

/**
 * Must be used as a child of a fragment for parentCallbacks and the MediaFragmentCore lookups to
 * find anything; as a top-level fragment it runs in standalone mode.
 */
public abstract class MediaFileListFragment<M : MediaFile> :
    BaseBindingFragment<RecyclerFrameBinding>(),
    PermissionCallback,
    MediaItemEventListener {

    /**
     * Created in onViewBindingCreated and set to null in onDestroyViewBinding, so it exists only
     * while a view exists.
     */
    private var pagingAdapter: MediaFileListAdapter? = null
    private var mediaListConfig: MediaListConfig? = null
    /**
     * Holds the config that prepare last pushed to the current view, and prepare skips equal
     * configs. It is reset to null in onCreate and onDestroyViewBinding so a new view always gets
     * the config again. updatePermissionComponents refreshes only when it is non-null.
     */
    private var lastAppliedConfig: MediaListConfig? = null
    private var itemMarginDecoration: ItemMarginDecoration? = null
    /**
     * The coroutine that collects the paging flow. Each prepare replaces it, and the new coroutine
     * waits for the old one to finish.
     */
    private var loadJob: Job? = null
    /**
     * Non-null means nested mode. State then goes to the instance bundle, and permission requests
     * go to the parent instead of a local permission fragment.
     */
    private var parentCallbacks: MediaCollectionFragment<*, *, *>? = null

    /**
     * The permission status last acted on. updatePermissionComponents compares the new status
     * against it to decide whether a reload is needed.
     */
    private var permissionStatus: PermissionStatus? = null
    /**
     * Set only in standalone mode, when a refresh load fails or ends with no items. onResume then
     * retries once with scheduleRefresh.
     */
    private var pendingRefresh: Boolean = false
    /**
     * One list instance for the fragment's lifetime. getSelectedItems hands out this same object,
     * so callers see and change the live selection.
     */
    private val selectedItems: ArrayList<Any?> by lazy {
        ArrayList()
    }
    protected val cacheKey: String? by lazy {
        arguments?.getString(ARG_CACHE_KEY)
    }

    /**
     * Valid only between onViewBindingCreated and onDestroyViewBinding. Outside that window it
     * passes an IllegalStateException to logAndRethrow.
     */
    fun getPagingAdapter(): MediaFileListAdapter {
        return pagingAdapter ?: logAndRethrow(
            IllegalStateException("Media List Adapter is not prepared yet or destroyed."),
            tag = LOG_TAG
        )
    }

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    fun mediaListConfig(): MediaListConfig {
        return mediaListConfig ?: logAndRethrow(
            IllegalStateException("Media list config not found!"),
            tag = LOG_TAG
        )
    }

    @JvmName("selectedItemList")
    fun getSelectedItems(): java.util.ArrayList<Any?> {
        return selectedItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastAppliedConfig = null
        // Nearest ancestor that is a MediaCollectionFragment, if any.
        parentCallbacks = generateSequence(parentFragment) { it.parentFragment }
            .firstNotNullOfOrNull { it as? MediaCollectionFragment<*, *, *> }

        // Nested lists read the config from the bundle written in onSaveInstanceState. Standalone
        // lists read it from savedStateHandle, which onDestroyViewBinding writes. Either path
        // falls back to createDefaultConfig.
        mediaListConfig = if (parentCallbacks != null) {
            savedInstanceState?.let {
                BundleCompat.getParcelable(it, SAVED_KEY_MEDIA_LIST_CONFIG, MediaListConfig::class.java)
            } ?: createDefaultConfig()
        } else {
            savedStateHandle.get<MediaListConfig>(SAVED_KEY_MEDIA_LIST_CONFIG) ?: createDefaultConfig()
        }

        // Clearing first leaves only the subclass's initial selection in the list.
        selectedItems.clear()
        selectedItems.addAll(loadInitialSelection())

        // Same split as the config. A null result makes the first granted check count as a change.
        permissionStatus = if (parentCallbacks != null) {
            savedInstanceState?.let {
                BundleCompat.getParcelable(it, SAVED_KEY_LOADED_PERMISSION, PermissionStatus::class.java)
            }
        } else {
            savedStateHandle.get<PermissionStatus>(SAVED_KEY_LOADED_PERMISSION)
        }
        // onDestroy makes the same clearVideo call, so both ends of the fragment's lifetime clear
        // the cache.
        cacheViewModel.clearVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        cacheViewModel.clearVideo()
        mediaListConfig = null
        parentCallbacks = null
        permissionStatus = null
    }

    override fun onResume() {
        super.onResume()
        // Only standalone lists re-check permission on resume. A pending retry from a failed or
        // empty load runs after that check.
        if (!hasParentFragment()) {
            updatePermissionComponents()
            if (pendingRefresh) {
                scheduleRefresh()
                pendingRefresh = false
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only nested lists use the instance bundle; standalone lists already saved to
        // savedStateHandle when the view was destroyed.
        if (hasParentFragment()) {
            outState.putParcelable(SAVED_KEY_MEDIA_LIST_CONFIG, mediaListConfig())
            outState.putParcelable(SAVED_KEY_LOADED_PERMISSION, permissionStatus)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. prepare returns early when there is no view or the config is
        // unchanged.
        prepare()
    }

    protected open fun createDefaultConfig(): MediaListConfig {
        return MediaListConfig.Builder().build()
    }

    protected abstract fun loadInitialSelection(): List<Any?>

    /**
     * Resolve the correct permission status to handle
     */
    abstract fun resolvePermissionStatus(): PermissionStatus

    protected open fun onPermissionChanged(status: PermissionStatus) {
        // Subclass can override
    }

    fun hasParentFragment(): Boolean {
        return parentCallbacks != null
    }

    /**
     * Order matters: the adapter config and layout are set before the load starts, and applyLayout
     * compares against lastAppliedConfig before it is updated.
     */
    fun prepare() {
        if (!hasView) return
        val config = mediaListConfig()
        if (lastAppliedConfig == config) return
        setLoading(true)
        getPagingAdapter().config = config
        applyLayout(config.layout)
        // previousJob is captured before loadJob is replaced. The new coroutine cancels and joins
        // it before submitting data, so two collectors never feed the same adapter.
        val previousJob = loadJob
        loadJob = lifecycleScope.launch {
            previousJob?.cancelAndJoin()
            // The adapter is read inside the coroutine, so if the view was destroyed before it
            // ran, the coroutine just exits.
            val adapter = pagingAdapter ?: return@launch
            // The paging flow is cached per key so it survives view recreation.
            val pagerFlow: Flow<PagingData<UiMediaFile>> = cacheViewModel.getOrLoadVideo(resolveCacheKey()) {
                createPagingFlow(config)
            }
            safeCoroutineScope {
                // collectLatest cancels a running submitData when a newer PagingData arrives.
                pagerFlow.collectLatest { pagingData ->
                    adapter.submitData(pagingData)
                }
            }
        }
        // Marked as applied as soon as the load is launched, not when data arrives.
        lastAppliedConfig = config
    }

    /**
     * A value of 0 or less means no lower bound, because buildPagingConfig ignores non-positive
     * results.
     */
    protected open fun getMinPageSize(): Int {
        return -1
    }

    /**
     * A value of 0 or less means no upper bound.
     */
    protected open fun getMaxPageSize(): Int {
        return -1
    }

    /**
     * Clamps page size, prefetch distance and initial load size into the subclass bounds. For
     * example, with pageSize 20, initialLoadSize 60, min 30 and max 50, pageSize becomes 30 and
     * initialLoadSize becomes 50. Each check compares the config's original value, not a value
     * already adjusted by the builder.
     */
    protected open fun buildPagingConfig(): PagingConfigCompat {
        val paging = mediaListConfig().pagingConfigCompat
        val pagingConfig = if (mediaListConfig().layout is Layout.StaggeredGridLayout) {
            // Placeholders are disabled for staggered grids.
            mediaListConfig().pagingConfigCompat.buildUpon()
                .setEnablePlaceholders(false)
        } else {
            mediaListConfig().pagingConfigCompat.buildUpon()
        }
        val minPageSize = getMinPageSize()
            .takeIf { it > 0 }
        val maxPageSize = getMaxPageSize()
            .takeIf { it > 0 }
        if (minPageSize != null) {
            if (paging.pageSize < minPageSize) {
                pagingConfig.setPageSize(minPageSize)
            }
            if (paging.prefetchDistance < minPageSize) {
                pagingConfig.setPrefetchDistance(minPageSize)
            }
            if (paging.initialLoadSize < minPageSize) {
                pagingConfig.setInitialLoadSize(minPageSize)
            }
        }

        if (maxPageSize != null) {
            if (paging.pageSize > maxPageSize) {
                pagingConfig.setPageSize(maxPageSize)
            }
            if (paging.prefetchDistance > maxPageSize) {
                pagingConfig.setPrefetchDistance(maxPageSize)
            }
            if (paging.initialLoadSize > maxPageSize) {
                pagingConfig.setInitialLoadSize(maxPageSize)
            }
        }


        return pagingConfig.build()
    }

    protected abstract fun createAdapter(): MediaFileListAdapter

    /**
     * Falls back to sessionId when no cache key argument was given.
     */
    private fun resolveCacheKey(): String {
        return cacheKey ?: sessionId.toString()
    }

    protected abstract fun createPagingSource(): PagingSource<*, *>

    /** Called when the permission was granted and the list reloads. */
    protected open fun onPermissionGranted() {
        // Subclass can override
    }

    /** Whether the list is loading, as the collection above (or this list alone) shows it. */
    private fun setLoading(loading: Boolean) {
        // When nested, the parent's collectionFragmentId is the key, so every list under one
        // parent drives the same loading value.
        val id = parentCallbacks?.collectionFragmentId ?: sessionId.toString()
        (loadingLiveData(id) as MutableLiveData<Boolean>).setIfChanged(loading)
    }

    protected open fun onDataRefreshed() {
        // Subclass can override
    }

    protected open suspend fun createPagingData(
        pagingConfigCompat: PagingConfigCompat,
        mediaListConfig: MediaListConfig
    ): Flow<PagingData<M>> {
        // Starts from a null key. pagingSourceFactory runs again for each new paging generation,
        // so every refresh gets a fresh source from createPagingSource. The default ignores
        // mediaListConfig.
        return Pager(
            config = pagingConfigCompat.toPagingConfig(),
            initialKey = null,
            pagingSourceFactory = { @Suppress("UNCHECKED_CAST") (createPagingSource() as PagingSource<Int, M>) }
        ).flow
    }

    protected open suspend fun onContentChanged(
        before: UiMediaFile.Content?,
        after: UiMediaFile.Content?
    ): UiMediaFile? {
        // Returning null inserts no separator between the two items.
        return null
    }

    private fun emptyFragmentTag(): String {
        // Adding sessionId makes the tag specific to this session.
        return EMPTY_FRAGMENT_TAG_PREFIX + sessionId
    }

    protected abstract fun createPermissionFragment(): BasePermissionFragment<*>?

    protected open fun createEmptyFragment(): EmptyMediaFragment {
        return DefaultEmptyMediaFragment()
    }

    open fun getBackgroundDrawable(): Drawable? {
        // Null when standalone, which makes onViewBindingCreated hide the powered-by card.
        return parentCallbacks?.placeholderDrawable
    }

    protected open suspend fun wrapMediaFile(media: MediaFile): UiMediaFile.Content {
        // The media id string serves as both the item key and the selection key.
        return UiMediaFile.Content.Builder(media.id.toString())
            .setMedia(media)
            .setSelectionKey(media.id.toString())
            .build()
    }

    /**
     * When granted, a reload happens only after prepare has applied a config to this view, and
     * only when forced or when the status differs from the stored one. The recycler and empty
     * container are hidden until the load-state listener decides what to show. When not granted,
     * the stored status is left unchanged. onPermissionChanged runs in both cases.
     */
    fun updatePermissionComponents(status: PermissionStatus = currentPermissionStatus(), force: Boolean = false) {
        if (isPermissionGranted(status)) {
            layoutBinding.permissionContainer.gone()
            if (lastAppliedConfig != null && (force || permissionStatus != status)) {
                permissionStatus = status
                binding.recyclerView.gone()
                layoutBinding.emptyMediaContainer.gone()
                scheduleRefresh()
                onPermissionGranted()
            }
        } else {
            // No permission.
            binding.recyclerView.gone()
            layoutBinding.emptyMediaContainer.gone()
            layoutBinding.permissionContainer.show()
        }
        onPermissionChanged(status)
    }

    override fun onPermissionsUpdated() {
        if (!hasParentFragment()) {
            // Nested lists ignore this callback. Internet status never forces a reload.
            when (val status = currentPermissionStatus()) {
                is PermissionStatus.Internet -> {
                    updatePermissionComponents(status, false)
                }

                is PermissionStatus.Local -> {
                    // Partial access to photos or videos always forces a reload.
                    val force = status.result.asSequence()
                        .filter { it.permission is Permission.Photos || it.permission is Permission.Videos }
                        .any { it is PermissionResult.PartialGranted }
                    // When force is true, a status equal to the stored one still triggers a
                    // reload.
                    updatePermissionComponents(status, force)
                }
            }
        }
    }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): RecyclerFrameBinding {
        return RecyclerFrameBinding.inflate(inflater, container, false)
    }

    override fun onViewBindingCreated(viewBinding: RecyclerFrameBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        // A standalone list whose flow is already cached postpones its enter transition. The
        // load-state listener releases it on the next pre-draw once a refresh ends or fails.
        if (!hasParentFragment() && cacheViewModel.isVideoCached(resolveCacheKey())) {
            postponeEnterTransition()
        }
        // A retry pending from an earlier view does not carry over to this one.
        pendingRefresh = false

        viewBinding.recyclerView.setBackgroundColor(theme.surfaceColor)
        viewBinding.recyclerView.applyTheme(theme)
        val defaultEmptyPlaceHolder = getBackgroundDrawable()
        if (defaultEmptyPlaceHolder != null) {
            layoutBinding.poweredByImageView.setImageDrawable(defaultEmptyPlaceHolder)
            layoutBinding.poweredByCardView.show()
        } else {
            layoutBinding.poweredByCardView.gone()
        }

        // Bottom padding follows the insets height. The !! makes a null value throw.
        insetsHeightLiveData.observe(
            viewLifecycleOwner,
            Observer { bottomSpacePx: Int? ->
                viewBinding.recyclerView.updatePadding(bottom = bottomSpacePx!!)
            }
        )
        pagingAdapter = createAdapter().apply {
            theme = this@MediaFileListFragment.theme
            // isEmpty is measured from the adapter's item count at the time of each load-state
            // callback.
            addLoadStateListener { states ->
                val isEmpty = itemCount <= 0

                when (val refreshLoadState = states.refresh) {
                    is LoadState.Error -> {
                        if (!hasParentFragment()) {
                            // Standalone lists retry the failed refresh on the next onResume.
                            pendingRefresh = true
                        }

                        layoutBinding.emptyMediaContainer.gone()
                        onLoadError(refreshLoadState.error)
                        setLoading(false)
                        // Registers on the root's parent when that is a ViewGroup, otherwise on
                        // the root, so the transition starts on the next pre-draw.
                        OneShotPreDrawListener.add(viewBinding.root.parent as? ViewGroup ?: viewBinding.root) {
                            startPostponedEnterTransition()
                        }
                    }

                    is LoadState.Loading -> {
                        layoutBinding.emptyMediaContainer.gone()
                        // The loading indicator appears only when no items are shown, so
                        // refreshing over existing items keeps the list visible.
                        if (isEmpty) {
                            setLoading(true)
                        }
                    }

                    is LoadState.NotLoading -> {
                        setLoading(false)
                        if (!hasParentFragment()) {
                            // An empty result is retried on resume, and a non-empty one clears any
                            // pending retry.
                            pendingRefresh = isEmpty
                        }
                        // Without permission, the empty container stays as it is, so it does not
                        // cover the permission container.
                        if (isPermissionGranted()) {
                            layoutBinding.emptyMediaContainer.show(isEmpty)
                        }
                        viewBinding.recyclerView.show(!isEmpty)

                        OneShotPreDrawListener.add(viewBinding.root.parent as? ViewGroup ?: viewBinding.root) {
                            startPostponedEnterTransition()
                        }
                    }
                }

                // Append and prepend errors are only reported. They change neither visibility nor
                // loading.
                when (val appendState = states.append) {
                    is LoadState.Error -> {
                        onLoadError(appendState.error)
                    }
                    else -> {}
                }

                when (val prependState = states.prepend) {
                    is LoadState.Error -> {
                        onLoadError(prependState.error)
                    }

                    else -> {}
                }
            }
            selectionManager = getSelectionManager()
            addListener(this@MediaFileListFragment)
            // The config is assigned last, after the selection manager and the listener are in
            // place.
            config = mediaListConfig()
        }

        viewBinding.recyclerView.itemAnimator = NonChangingItemAnimator()
        viewBinding.recyclerView.setHasFixedSize(true)
        viewBinding.recyclerView.adapter = pagingAdapter
        // The empty fragment is always ensured. The permission fragment is ensured only
        // standalone, since nested lists request permission through the parent.
        ensureEmptyFragment()
        if (!hasParentFragment()) {
            ensurePermissionFragment()
        }
    }

    /**
     * Standalone lists save their state here, and onCreate reads it back. Resetting
     * lastAppliedConfig forces prepare and applyLayout to rebuild the next view. The adapter is
     * detached from the RecyclerView, the selection manager and this fragment.
     */
    override fun onDestroyViewBinding(viewBinding: RecyclerFrameBinding) {
        super.onDestroyViewBinding(viewBinding)
        if (!hasParentFragment()) {
            savedStateHandle[SAVED_KEY_MEDIA_LIST_CONFIG] = mediaListConfig()
            savedStateHandle[SAVED_KEY_LOADED_PERMISSION] = permissionStatus
        }
        loadJob?.cancel()
        loadJob = null
        itemMarginDecoration = null
        lastAppliedConfig = null
        pendingRefresh = false
        viewBinding.recyclerView.adapter = null
        viewBinding.recyclerView.layoutManager = null
        pagingAdapter?.selectionManager = null
        pagingAdapter?.removeListener(this)
        pagingAdapter = null
    }

    override fun onSelectionChanged(mediaFile: MediaFile, key: String, position: Int, selected: Boolean) {
        super.onSelectionChanged(mediaFile, key, position, selected)
        // Only for selections that have a position and that shouldHandleClick accepts. For
        // example, in a grid with spanCount 3, position 7 and 9 items, the target is min(10, 8) =
        // 8.
        if (position >= 0 && selected && shouldHandleClick(mediaFile, key, position)) {
            val adapter = binding.recyclerView.adapter ?: return
            val itemCount = adapter.itemCount
            // Scroll far enough to reveal the row after the selected item.
            val targetPosition = when (val layout = mediaListConfig().layout) {
                is Layout.GridLayout -> (position + layout.spanCount).coerceAtMost(itemCount - 1)
                is Layout.ListLayout -> (position + 1).coerceAtMost(itemCount - 1)
                is Layout.StaggeredGridLayout -> (position + layout.spanCount).coerceAtMost(itemCount - 1)
            }
            // smoothScrollToPositionCompat receives millisecondsPerInch = 200.0f here.
            binding.recyclerView.smoothScrollToPositionCompat(targetPosition, millisecondsPerInch = 200.0f)
        }
    }

    /**
     * Every error is logged, and an API limit error also shows a toast.
     */
    protected open fun onLoadError(throwable: Throwable) {
        if (throwable is ApiLimitException) {
            context.showToast(R.string.api_limit_reached)
        }
        logThrowableError(throwable, "Can not load data for media list.", LOG_TAG)
    }

    /**
     * Posted to the root, so it runs after the current message. The adapter is read again inside
     * the post, so a destroyed view skips the refresh. refresh only starts a reload, and results
     * arrive through the load-state listener.
     */
    fun scheduleRefresh() {
        if (!hasView) return
        binding.root.post {
            val adapter = pagingAdapter ?: return@post
            adapter.refresh()
            onDataRefreshed()
        }
    }

    fun refreshContent() {
        // A nested list asks the parent for permission and does not touch a local permission
        // fragment.
        parentCallbacks?.let {
            it.requestPermission()
            return
        }
        // May be null when the subclass supplies no permission fragment, in which case nothing is
        // requested.
        val fragment = ensurePermissionFragment()
        fragment?.requestPermission()
    }

    /** A tap on an item of a single-selection list: the screen above gets the file. */
    protected open fun onMediaPicked(media: MediaFile, position: Int, action: String, extras: Bundle?) {
        // Hands the file to the nearest MediaFragmentCore ancestor, and does nothing if there is
        // none.
        generateSequence(parentFragment) { it.parentFragment }
            .firstNotNullOfOrNull { it as? MediaFragmentCore<*> }
            ?.onMediaFilesSelected(listOf(media), extras)
    }

    /** A long press on an item when the list shows previews. */
    private fun showPreview(media: MediaFile, globalPosition: Rect?) {
        // Same ancestor lookup as onMediaPicked, passing the item's on-screen rectangle when one
        // is available.
        generateSequence(parentFragment) { it.parentFragment }
            .firstNotNullOfOrNull { it as? MediaFragmentCore<*> }
            ?.showPreview(media, globalPosition)
    }

    protected open fun shouldHandleClick(
        mediaFile: MediaFile,
        key: String,
        position: Int
    ): Boolean {
        return true
    }

    /**
     * Routes adapter events by action string; any other action is ignored.
     */
    final override fun onEventFromList(
        action: String,
        position: Int,
        item: UiMediaFile,
        extras: Bundle?
    ) {
        if (!hasView) return
        // A missing or unreadable rectangle becomes null instead of failing the event.
        val drawableRect: Rect? = try {
            extras?.let {
                BundleCompat.getParcelable(it, "extra_item_global_visible_rect", Rect::class.java)
            }
        } catch (e: Exception) {
            null
        }
        when (action) {
            "media_key_click_item" -> {
                when (mediaListConfig().selection) {
                    is Selection.MultiSelection -> {
                        // In multi-selection, a click toggles selection only when previews are
                        // enabled.
                        if (mediaListConfig().mediaPreview) {
                            item.selectionKey?.let { getPagingAdapter().selectionController.toggle(it) }
                        }
                    }

                    is Selection.SingleSelection -> {
                        // Only content items can be picked.
                        if (item is UiMediaFile.Content) {
                            onMediaPicked(item.media, position, action, extras)
                        }
                    }
                }
            }

            "media_key_long_click_item" -> {
                // A long press opens a preview only when previews are enabled, and only for
                // content items.
                if (mediaListConfig().mediaPreview) {
                    when (item) {
                        is UiMediaFile.Content -> {
                            showPreview(item.media, drawableRect)
                        }

                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }

    private fun applyLayout(layout: Layout) {
        // Skips when the layout is unchanged. Because lastAppliedConfig is null after view
        // recreation, a new view always gets its layout.
        if (layout == lastAppliedConfig?.layout) return
        itemMarginDecoration?.let {
            binding.recyclerView.removeItemDecoration(it)
        }
        // A margin of zero or less adds no decoration, and the old one has already been removed.
        val margin = layout.getItemMarginCompat(context)
        if (margin > 0) {
            itemMarginDecoration = ItemMarginDecoration(margin).also {
                binding.recyclerView.addItemDecoration(it)
            }
        }
        // Every Layout subtype maps to a layout manager, and the grid managers use the layout's
        // spanCount.
        binding.recyclerView.layoutManager = when (layout) {
            is Layout.GridLayout -> {
                MediaGridLayoutManager(binding.recyclerView, layout.spanCount)
            }

            is Layout.ListLayout -> {
                LinearLayoutManager(context)
            }

            is Layout.StaggeredGridLayout -> {
                MediaStaggeredGridLayoutManager(layout.spanCount)
            }
        }
    }

    /**
     * Builds the pipeline: clamped paging config, then the subclass pager, then each media wrapped
     * as content, then separators from onContentChanged. Paging settings come from
     * mediaListConfig() at call time.
     */
    private suspend fun createPagingFlow(
        config: MediaListConfig
    ): Flow<PagingData<UiMediaFile>> {
        val pagingConfigCompat = buildPagingConfig()
        val pager = createPagingData(pagingConfigCompat, config)
        return pager.map { pagingData ->
            pagingData.map { media ->
                wrapMediaFile(media)
            }
                .insertSeparators { before: UiMediaFile.Content?, after: UiMediaFile.Content? ->
                    onContentChanged(before, after)
                }
        }
    }

    private fun currentPermissionStatus(): PermissionStatus {
        return resolvePermissionStatus()
    }

    /**
     * Internet access counts as granted when the network is available. Local access counts as
     * granted when there are no results or when all are granted.
     */
    protected fun isPermissionGranted(status: PermissionStatus = currentPermissionStatus()): Boolean {
        return when (status) {
            is PermissionStatus.Internet -> isNetworkAvailable
            is PermissionStatus.Local -> status.result.isEmpty() || status.result.allGranted()
        }
    }

    /**
     * Reuses any EmptyMediaFragment already in the container, such as one restored with the view
     * state. Otherwise it commits a replacement with a session-specific tag. commit runs
     * asynchronously.
     */
    private fun ensureEmptyFragment(): EmptyMediaFragment {
        val container = layoutBinding.emptyMediaContainer
        val existing = childFragmentManager.findFragmentById(container.id)
        if (existing is EmptyMediaFragment) {
            return existing
        }
        val fragment = createEmptyFragment()
        childFragmentManager.beginTransaction()
            .replace(container.id, fragment, emptyFragmentTag())
            .commit()
        return fragment
    }

    private fun permissionFragmentTag(): String {
        return PERMISSION_FRAGMENT_TAG_PREFIX + sessionId
    }

    /**
     * Same reuse as ensureEmptyFragment. It returns null, and commits nothing, when the subclass
     * supplies no permission fragment.
     */
    private fun ensurePermissionFragment(): BasePermissionFragment<*>? {
        val container = layoutBinding.permissionContainer
        val existing = childFragmentManager.findFragmentById(container.id) as? BasePermissionFragment<*>
        if (existing != null) {
            return existing
        }
        val fragment = createPermissionFragment()
            ?: return null
        childFragmentManager.beginTransaction()
            .replace(container.id, fragment, permissionFragmentTag())
            .commit()
        return fragment
    }

    companion object {
        /**
         * The same keys are used in both the instance bundle and savedStateHandle, depending on
         * mode.
         */
        private const val SAVED_KEY_MEDIA_LIST_CONFIG = "media_list_fragment_saved_key_media_list_config"
        private const val SAVED_KEY_LOADED_PERMISSION = "media_list_fragment_saved_key_loaded_permission"
        private const val EMPTY_FRAGMENT_TAG_PREFIX = "empty_media_fragment_"
        private const val PERMISSION_FRAGMENT_TAG_PREFIX = "permission_fragment_"
        private const val ARG_CACHE_KEY = "media_list_fragment_cache_key"
        private const val LOG_TAG = "bcl_file_picker"
    }
}
