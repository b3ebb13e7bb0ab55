/*
 * Shows a media preview inside a container owned by the nearest ancestor MediaFragmentCore, which
 * is found by walking up the parentFragment chain. The preview info is kept in a SavedStateHandle,
 * preferably that ancestor's, so it survives recreation. onStart shows a saved preview again when
 * its container is hidden and marks it pending. scheduleShowPreview and dismiss post to the root
 * view, where showPreviewIfPending and hidePreview either reset or hide the container or let
 * subclasses take over through tryRestorePreview and tryShowPreview.
 */
package media.preview

import android.graphics.Rect
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.viewbinding.ViewBinding
import app.androidext.isAtLeast
import app.log.logThrowableError
import app.recycler.hide
import app.recycler.reset
import app.state.SavedStateDelegate
import app.ui.BaseBindingFragment
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.MediaFragmentCore
import com.galdafen.droid.picker.ui.fragment.utils.preview.PreviewInfo

/* Hosted by parent */
abstract class MediaPreviewFragment<VB : ViewBinding> : BaseBindingFragment<VB>() {
    /**
     * Set by onStart when a saved preview is shown again; while it is true, showPreviewIfPending
     * resets the container without asking tryRestorePreview.
     */
    private var previewPending = false

    /**
     * Stored under a fixed key in the handle from getSavedStateHandle and starts as null;
     * hidePreview clears it so onStart does not show it again.
     */
    private var _previewInfo: PreviewInfo? by SavedStateDelegate<PreviewInfo?>(
        "media_preview_fragment_saved_key_preview_info",
        savedStateHandleFactory = { getSavedStateHandle() },
        initializer = { null }
    )

    val previewInfo: PreviewInfo?
        get() = _previewInfo

    protected fun getMediaTheme(): MediaTheme = getMediaFragment()?.mediaTheme
        ?: logThrowableError(IllegalStateException("No media theme found!"), tag = "bcl_file_picker")

    /**
     * Checks the direct parent first and then each ancestor in turn; returns null when no ancestor
     * is a MediaFragmentCore.
     */
    protected fun getMediaFragment(): MediaFragmentCore? {
        var cur: Fragment? = parentFragment
        while (cur != null) {
            if (cur is MediaFragmentCore) return cur
            cur = cur.parentFragment
        }

        return null
    }

    /**
     * Fails through error when there is no ancestor media fragment or it has no binding.
     */
    protected fun getParentContainer(): ViewGroup =
        getMediaFragment()?.binding?.previewMediaContainer
            ?: error("No parent media fragment found!")

    val isPreviewVisible: Boolean
        get() = getMediaFragment()?.binding?.previewMediaContainer?.isVisible == true

    protected open fun onPreviewHidden() = Unit
    protected open fun onPreviewAttempted() = Unit

    /**
     * Called on dismiss; returns true if the preview was hidden here, false to hide the container
     */
    protected open fun tryShowPreview(previewInfo: PreviewInfo, container: ViewGroup) = false

    /**
     * Called when a scheduled preview is shown; returns true if it was shown here, false to show the container
     */
    protected open fun tryRestorePreview(previewInfo: PreviewInfo, container: ViewGroup) = false

    /**
     * Prefers the ancestor's handle so the saved preview info is kept there; falls back to this
     * fragment's own handle.
     */
    override fun getSavedStateHandle(): SavedStateHandle =
        (getMediaFragment()?.getSavedStateHandle() ?: super.getSavedStateHandle())

    /**
     * Example: when called while stopped, the info is saved but showMedia is skipped; the next
     * onStart finds the info with a hidden container, so it sets previewPending and calls
     * showMedia.
     */
    fun showPreview(mediaFile: MediaFile, globalPosition: Rect?) {
        val mediaFragment = getMediaFragment()
        if (mediaFragment == null) {
            return
        }

        mediaFragment.refreshChildren()

        val previewMediaContainer = mediaFragment.binding.previewMediaContainer

        _previewInfo =
            PreviewInfo.create(parent = previewMediaContainer, mediaFile, globalPositionRect = globalPosition)

        if (lifecycle.isAtLeast(Lifecycle.State.STARTED))
            showMedia(mediaFile)
    }

    /**
     * Posting runs the check after the current message on the root view's queue, so binding must
     * exist when this is called.
     */
    protected fun scheduleShowPreview() {
        binding.root.post { showPreviewIfPending() }
    }

    protected fun dismiss() {
        binding.root.post { hidePreview() }
    }

    override fun onStart() {
        super.onStart()
        when {
            // Show a saved preview again if its container is hidden
            getMediaFragment() != null -> _previewInfo?.let {
                if (!isPreviewVisible) {
                    previewPending = true
                    showMedia(it.mediaFile)
                }
            }
        }
    }

    protected abstract fun showMedia(mediaFile: MediaFile)

    /**
     * If the container is already hidden, this returns early and keeps _previewInfo; otherwise it
     * hides the container unless tryShowPreview handles it, then calls onPreviewHidden and clears
     * the info.
     */
    private fun hidePreview() {
        val parentContainer = getParentContainer()

        // Don't bother hiding the preview if it isn't even shown
        if (!parentContainer.isVisible) return

        _previewInfo?.let {
            if (!tryShowPreview(it, parentContainer)) {
                parentContainer.hide(true)
            }
        } ?: parentContainer.hide(true)

        onPreviewHidden()
        _previewInfo = null
    }

    /**
     * Acts only when the container is hidden and preview info exists; onPreviewAttempted then runs
     * in every case, even when tryRestorePreview returns true and the container is left as it is.
     */
    private fun showPreviewIfPending() {
        val previewInfo = _previewInfo
        val parentContainer = getParentContainer()

        if (!parentContainer.isVisible && previewInfo != null) {
            when {
                previewPending -> {
                    // The preview was restored in onStart
                    parentContainer.reset()
                    previewPending = false
                }

                !tryRestorePreview(previewInfo, parentContainer) -> {
                    parentContainer.reset()
                    previewPending = false
                }
            }

            onPreviewAttempted()
        }
    }

    companion object
}
