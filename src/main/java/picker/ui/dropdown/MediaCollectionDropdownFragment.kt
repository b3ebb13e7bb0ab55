/*
 * Hosts a media collection list together with a dropdown panel of collections that slides down
 * from above, plus a progress indicator that fades while collections load. The dropdown state
 * lives in a LiveData looked up by collectionFragmentId. postState writes to it,
 * setCollectionVisible changes it and animates the panel, onCreate restores it and
 * onDestroyViewBinding saves it. setupAdapter attaches a load-state listener that feeds
 * progressLiveData and toggleProgress. bindViewBinding puts the panel at its resting position once
 * its height is known, then adds the child collection fragment through ensureDropdownFragment.
 */
package picker.ui.dropdown

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import app.androidext.doOnBackPressed
import app.androidext.withAlphaFraction
import app.binding2.ProgressLayoutBinding
import app.livedata.setIfChanged
import app.mediacollection.ui.MediaCollectionFragment
import app.recyclerview.RecyclerVisibilityUtils
import app.search.BaseMediaSearchFragment
import app.search.SimpleSearchMediaFragment
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.fragment.collection.data.CollectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import picker.collection.BaseCollectionFragment
import picker.collection.CollectionListFragment

/**
 * Subclasses fix the media and collection types, while the binding is always
 * ProgressLayoutBinding.
 */
abstract class MediaCollectionDropdownFragment<M : MediaFile, C : MediaCollection> :
    MediaCollectionFragment<M, C, ProgressLayoutBinding>() {

    companion object {
        /**
         * Key under which collectionState is stored in getSavedState() when the view is destroyed
         * and read back in onCreate.
         */
        private const val DROPDOWN_STATE_KEY = "media_collection_dropdown_fragment_dropdown_state"
    }

    protected open val dropdownContainer: FrameLayout
        get() = requireViewBinding().dropdownContainer
    /**
     * Falls back to a new Unknown instance while the LiveData holds no value, so callers never get
     * null.
     */
    val collectionState: CollectionState get() = stateLiveData.value ?: CollectionState.Unknown()

    /**
     * Set only by setupAdapter and cleared by onAdapterReleased. While it is null,
     * setCollectionVisible refuses to show the panel.
     */
    var adapter: MediaCollectionListAdapter? = null
        private set
    /**
     * The most recent fade coroutine. Each new one joins the previous one first, so the fades
     * never overlap.
     */
    private var progressJob: Job? = null
    /**
     * The slide animation of the dropdown. It is paused and resumed with the fragment, cancelled
     * when the view is destroyed, and its last value seeds the next slide.
     */
    private var animator: ValueAnimator? = null

    val stateLiveData: LiveData<CollectionState> get() = getCollectionStateLiveData(collectionFragmentId)

    val progressLiveData: LiveData<Boolean> get() = getLoadingLiveData(collectionFragmentId)

    /**
     * The cast assumes the LiveData for this id is mutable; any other kind throws
     * ClassCastException.
     */
    private fun postState(value: CollectionState) {
        (stateLiveData as MutableLiveData<CollectionState>).setIfChanged(value)
    }


    /**
     * Acts only when the requested visibility differs from the indicator's current View
     * visibility. For example, a hide request while the indicator is already gone does nothing.
     */
    private fun toggleProgress(show: Boolean) {
        val visible = requireViewBinding().collectionProgressIndicator.visibility == View.VISIBLE
        if (visible == show) {
            // A show request while a delayed hide is still waiting cancels that hide.
            if (show) progressJob?.cancel()
            return
        }
        // Each new fade waits for the previous one to finish.
        val previousJob = progressJob
        progressJob = if (show) {
            lifecycleScope.launch {
                previousJob?.join()
                // The view may have been destroyed during the join, and requireViewBinding would
                // then throw.
                if (!hasViewBinding()) return@launch
                val animation = requireViewBinding().collectionProgressIndicator.animate().alpha(1f).setDuration(200)
                    .setInterpolator(AccelerateInterpolator())
                animation.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        doOnViewBinding {
                            // Alpha is reset to 0 right before the view becomes visible, so the
                            // 200 ms fade always starts from fully transparent.
                            collectionProgressIndicator.alpha = 0f
                            RecyclerVisibilityUtils.setVisible(collectionProgressIndicator, true)
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                animation.start()
            }
        } else {
            lifecycleScope.launch {
                previousJob?.join()
                // Waits one second before fading out. A show request that arrives meanwhile sees
                // the indicator still visible and cancels this job.
                delay(1000)
                if (!hasViewBinding()) return@launch
                val animation =
                    requireViewBinding().collectionProgressIndicator.animate().alpha(0f).setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                animation.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        doOnViewBinding {
                            collectionProgressIndicator.alpha = 0f
                            // The indicator is hidden only after the fade completes.
                            RecyclerVisibilityUtils.setVisible(collectionProgressIndicator, false)
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                animation.start()
            }
        }
    }

    /**
     * Override to supply another dropdown fragment. It is called only when the container holds
     * none.
     */
    protected open fun createDropdownFragment(): BaseCollectionFragment {
        return CollectionListFragment()
    }

    override fun createBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): ProgressLayoutBinding {
        return ProgressLayoutBinding.inflate(inflater, container, false)
    }

    override fun onDestroyViewBinding(viewBinding: ProgressLayoutBinding) {
        super.onDestroyViewBinding(viewBinding)
        // Saves the state after the view is gone, so onCreate can restore it when the fragment is
        // recreated.
        getSavedState()[DROPDOWN_STATE_KEY] = collectionState
        unregisterListener(this)
        // Cancels the slide so its update listener stops writing translationY to a destroyed view.
        animator?.cancel()
        animator = null
    }

    override fun getMediaListContainer(
        viewBinding: ProgressLayoutBinding, savedInstanceState: Bundle?
    ): FrameLayout {
        return viewBinding.mediaListContainer
    }

    override fun getBottomContainer(
        viewBinding: ProgressLayoutBinding, savedInstanceState: Bundle?
    ): FrameLayout? {
        return viewBinding.bottomFrame
    }

    override fun bindViewBinding(viewBinding: ProgressLayoutBinding, savedInstanceState: Bundle?) {
        super.bindViewBinding(viewBinding, savedInstanceState)
        viewBinding.collectionProgressIndicator.indicatorColor = pickerColors().primaryColor
        viewBinding.collectionProgressIndicator.trackColor =
            pickerColors().primaryColor.withAlphaFraction(0.12f)
        registerListener(this)
        viewBinding.root.setBackgroundColor(pickerColors().surfaceColor)

        // Consumes the back press only while the dropdown is visible, hiding it. Returning false
        // lets other handlers run.
        doOnBackPressed {
            if (collectionState is CollectionState.Visible) {
                setCollectionVisible(false)
                true
            } else {
                false
            }
        }

        // Places the panel without animating. A visible panel sits at 0. A hidden panel is shifted
        // up by its own height, for example translationY -600 for a height of 600.
        val preDrawOperation: (View) -> Unit = { root ->
            if (collectionState is CollectionState.Visible) {
                RecyclerVisibilityUtils.setVisible(dropdownContainer)
                dropdownContainer.translationY = 0f
            } else {
                RecyclerVisibilityUtils.hide(dropdownContainer)
                dropdownContainer.translationY = -root.height.toFloat()
            }
        }

        // The height is known only after layout. If layout is pending, the listener runs once on
        // the next layout and then removes itself.
        if (dropdownContainer.isLaidOut && !dropdownContainer.isLayoutRequested) {
            preDrawOperation(dropdownContainer)
        } else {
            dropdownContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    preDrawOperation(v)
                }
            })
        }


        ensureDropdownFragment()
    }


    fun setCollectionVisible(show: Boolean) {
        val adapter = adapter
        // Showing needs an adapter with at least one item. Hiding is allowed in any case.
        if (show && (adapter == null || adapter.itemCount <= 0)) return
        var firstCollection: MediaCollection? = null
        val canShow = canShowCollections()
        if (canShow && adapter != null) {
            firstCollection = adapter.getSelectedCollection()
        }
        // A lone collection with no media files is never shown.
        if (((adapter?.itemCount ?: 0) == 1 && firstCollection != null && firstCollection.numberOfMediaFiles <= 0) && show) return
        // When canShowCollections() is false or a search is active, the result is always a hide,
        // even if a show was requested.
        val expected = if (!canShow || isSearchActive()) false else show
        val oldState = collectionState
        // The state is posted before the view check, so it is kept and saved even when there is no
        // view to animate.
        postState(
            if (expected) CollectionState.Visible(firstCollection) else CollectionState.Hidden(
                firstCollection
            )
        )
        if (!hasViewBinding()) return
        val layout = dropdownContainer
        // Waits for the next pre-draw so that layout.height is current.
        OneShotPreDrawListener.add(layout) {
            val collapsedHeight = layout.height
            // If an earlier animator exists, the new slide starts from its last value, so an
            // interrupted slide continues from where it stopped.
            val currentVal = animator?.animatedValue as? Float
            val startVal = currentVal ?: when {
                // Showing from Visible starts at 1, so the panel does not move.
                expected -> if (oldState is CollectionState.Visible) 1f else 0f
                else -> {
                    // From Unknown or Hidden, the container was already placed off screen, so hiding
                    // starts from 0.
                    when (oldState) {
                        is CollectionState.Unknown, is CollectionState.Hidden -> 0f
                        else -> 1f
                    }
                }
            }
            // Fractions run from 0 (fully above) to 1 (in place).
            val endVal = if (expected) 1f else 0f
            animator?.cancel()
            animator = null
            animator = ValueAnimator.ofFloat(startVal, endVal)
            animator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    RecyclerVisibilityUtils.setVisible(dropdownContainer)
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!expected) {
                        // The panel is hidden only after a slide-out ends, and is made visible at
                        // the start of every slide.
                        RecyclerVisibilityUtils.hide(dropdownContainer)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            animator?.addUpdateListener {
                val fraction = it.animatedValue as Float
                // Maps the fraction to an offset above the container. For a height of 400,
                // fraction 0.25 gives -300 and fraction 1 gives 0.
                val tra = -((1f - fraction) * collapsedHeight)
                dropdownContainer.translationY = tra
            }
            animator?.duration = 250
            animator?.interpolator =
                PathInterpolator(0f, 0f, 0.2f, 1f)
            animator?.start()
        }
    }

    override fun createExtraFragment(): BaseMediaSearchFragment {
        return SimpleSearchMediaFragment()
    }

    override fun onAdapterReleased(mediaCollectionListAdapter: MediaCollectionListAdapter) {
        super.onAdapterReleased(mediaCollectionListAdapter)
        adapter = null
    }

    override fun setupAdapter(
        mediaCollectionListAdapter: MediaCollectionListAdapter, savedInstanceState: Bundle?
    ) {
        mediaCollectionListAdapter.addLoadStateListener { loadStates ->
            val canShowPro = (mediaCollectionListAdapter.itemCount <= 0)
            val isLoading =
                (loadStates.refresh is LoadState.Loading)
            (progressLiveData as MutableLiveData<Boolean>).setIfChanged(isLoading)
            toggleProgress((isLoading && canShowPro))
        }
        adapter = mediaCollectionListAdapter
    }

    override fun onCollectionSelected(
        item: MediaCollection, currentPosition: Int
    ) {
        super.onCollectionSelected(item, currentPosition)
        // Both branches hide the panel, so selecting a collection always closes the dropdown.
        if (!canShowCollections()) {
            setCollectionVisible(false)
            return
        }
        setCollectionVisible(false)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the saved state, or starts from Unknown so the first hide begins off screen.
        postState(
            (getSavedState()[DROPDOWN_STATE_KEY] as CollectionState?)
                ?: CollectionState.Unknown()
        )
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the animated value, so onResume continues the slide instead of restarting
        // it.
        animator?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Conditions may have changed while the fragment was paused, so the panel is hidden if
        // collections can no longer be shown.
        if (!canShowCollections()) {
            setCollectionVisible(false)
        }
        animator?.resume()
    }

    private fun ensureDropdownFragment(): BaseCollectionFragment {
        val container = dropdownContainer
        val existing =
            childFragmentManager.findFragmentById(container.id) as? BaseCollectionFragment
        // Reuses a fragment already in the container, such as one the fragment manager restored,
        // so no duplicate is added.
        if (existing != null) return existing

        val newFragment = createDropdownFragment()
        // The commit is asynchronous, so the returned fragment is not yet attached when this
        // method returns.
        childFragmentManager.beginTransaction()
            .replace(container.id, newFragment, "extra_dropdown_media_fragment_tag_${getUniqueKey()}")
            .commit()
        return newFragment
    }
}
