/*
 * Shows media collections as a themed horizontal list with a progress indicator, on top of the
 * shared collection-fragment base. The paging adapter's refresh state drives the shared
 * loadingData flag and the indicator, which appears only while the list is empty and loading.
 * Selecting a collection publishes it as the visible collection state and centres it. Indicator
 * fades run as coroutines in lifecycleScope held in progressJob, and view-binding teardown cancels
 * that job and detaches the adapter and layout manager.
 */
package app.ui.tab

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import app.androidext.withAlphaFraction
import app.animation.NonChangingItemAnimator
import app.binding2.ListProgressBinding
import app.livedata.setIfChanged
import app.mediacollection.ui.MediaCollectionFragment
import app.androidext.ScrollAlignment
import app.androidext.applyTheme
import app.androidext.scrollToPositionAligned
import app.androidext.show
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.fragment.collection.data.CollectionState
import com.galdafen.droid.picker.ui.fragment.permission.utils.PermissionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class MediaCollectionTabFragment<M : MediaFile, C : MediaCollection> :
    MediaCollectionFragment<M, C, ListProgressBinding>() {

    override fun onViewBindingCreated(
        viewBinding: ListProgressBinding,
        savedInstanceState: Bundle?
    ) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        viewBinding.tabProgressIndicator.setIndicatorColor(theme.primaryColor)
        // The track uses the primary color at 12% alpha, so it shows as a faint version of the
        // indicator.
        viewBinding.tabProgressIndicator.setTrackColor(theme.primaryColor.withAlphaFraction(0.12f))
        viewBinding.root.setBackgroundColor(theme.surfaceColor)
        viewBinding.tabRecyclerView.applyTheme(theme)
        viewBinding.tabRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        viewBinding.tabRecyclerView.itemAnimator = NonChangingItemAnimator()
    }

    override fun onAdapterReleased(mediaCollectionListAdapter: MediaCollectionListAdapter) {
        // Clears the list so it no longer holds the released adapter.
        binding.tabRecyclerView.adapter = null
    }

    /**
     * Holds the latest fade coroutine. Each new fade cancels and joins the previous one first.
     */
    private var progressJob: Job? = null

    override fun setupAdapter(
        mediaCollectionListAdapter: MediaCollectionListAdapter,
        savedInstanceState: Bundle?
    ) {
        // Both loadingData and the indicator are driven from the refresh state. The indicator
        // also depends on the list being empty.
        mediaCollectionListAdapter.addLoadStateListener { loadState ->
            val isEmpty = mediaCollectionListAdapter.itemCount <= 0
            // Example: on the first refresh nothing is loaded, so isLoading and isEmpty are both
            // true and the indicator fades in. A later refresh over existing items sets
            // loadingData to true but leaves the indicator hidden.
            val isLoading = loadState.refresh is LoadState.Loading
            (this@MediaCollectionTabFragment.loadingData as MutableLiveData<Boolean>)
                .setIfChanged(loadState.refresh is LoadState.Loading)
            updateTabProgress(isLoading && isEmpty)
        }
        binding.tabRecyclerView.adapter = mediaCollectionListAdapter
    }

    override fun onCollectionSelected(collection: MediaCollection, position: Int) {
        super.onCollectionSelected(collection, position)
        // Publishes the selection, then scrolls its row to the centre with an additional offset of
        // 50.
        setCollectionState(CollectionState.Visible(collection))
        binding.tabRecyclerView.scrollToPositionAligned(
            destinationPosition = position,
            alignmentMode = ScrollAlignment.CENTER,
            additionalOffset = 50f
        )
    }

    override fun onPermissionStatusChanged(status: PermissionStatus) {
        super.onPermissionStatusChanged(status)
        // The list is visible only while permission is granted, checked after the base class has
        // handled the new status.
        binding.tabRecyclerView.show(isPermissionGranted())
    }

    /**
     * setCollectionState casts this to MutableLiveData, so a different LiveData type would throw
     * ClassCastException.
     */
    val collectionData get() = getCollectionState(collectionFragmentId)

    private fun setCollectionState(value: CollectionState) {
        (collectionData as MutableLiveData<CollectionState>).setIfChanged(value)
    }

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ListProgressBinding {
        return ListProgressBinding.inflate(inflater, container, false)
    }

    override fun onDestroyViewBinding(viewBinding: ListProgressBinding) {
        super.onDestroyViewBinding(viewBinding)
        // Cancelling stops a fade-out still waiting in its delay from reaching the destroyed
        // binding. Clearing layoutManager and adapter drops the list's references to them.
        progressJob?.cancel()
        progressJob = null
        viewBinding.tabRecyclerView.layoutManager = null
        viewBinding.tabRecyclerView.adapter = null
    }

    override fun createMainContainer(
        viewBinding: ListProgressBinding,
        savedInstanceState: Bundle?
    ): FrameLayout {
        return (viewBinding).mediaListContainer
    }

    override fun createExtraContainer(
        viewBinding: ListProgressBinding,
        savedInstanceState: Bundle?
    ): FrameLayout? {
        return (viewBinding).footerFrame
    }

    private fun updateTabProgress(visible: Boolean) {
        // The check uses the view's current visibility, which changes only when a fade-in starts
        // or a fade-out ends. A queued fade-out is cancelled when the indicator should stay shown.
        val isVisible = binding.tabProgressIndicator.visibility == View.VISIBLE
        // Example: a fade-out is waiting out its one-second delay when loading restarts. The
        // indicator is still VISIBLE and visible is true, so that pending job is cancelled and the
        // indicator stays.
        if (isVisible == visible) {
            if (visible) progressJob?.cancel()
            return
        }
        if (visible) {
            val previousJob = progressJob
            // The coroutine finishes right after start(), so cancelling this job later does not
            // stop a fade-in that is already running.
            progressJob = lifecycleScope.launch {
                // Stop the previous show/hide animation before starting this one
                if (previousJob != null) {
                    previousJob.cancelAndJoin()
                }
                binding.tabProgressIndicator.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(AccelerateInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            this@MediaCollectionTabFragment.doOnViewBinding {
                                // When the fade-in begins, alpha is reset to 0 and the view is
                                // made visible, which makes the visibility check above report
                                // visible.
                                tabProgressIndicator.alpha = 0f
                                tabProgressIndicator.show(true)
                            }
                        }
                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })
                    .start()
            }
        } else {
            val previousJob = progressJob
            progressJob = lifecycleScope.launch {
                // Stop the previous show/hide animation before starting this one
                if (previousJob != null) {
                    previousJob.cancelAndJoin()
                }
                // The one-second wait keeps the indicator up briefly after loading ends. A new
                // load during this wait cancels the fade-out.
                delay(1000)
                binding.tabProgressIndicator.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Visibility changes only when the fade ends, so until then the check
                            // above still treats the indicator as visible.
                            this@MediaCollectionTabFragment.doOnViewBinding {
                                tabProgressIndicator.alpha = 0f
                                tabProgressIndicator.show(false)
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .start()
            }
        }
    }

    /**
     * The load-state listener casts this to MutableLiveData<Boolean>, so loadingLiveData must
     * return one.
     */
    val loadingData get() = loadingLiveData(collectionFragmentId)
}
