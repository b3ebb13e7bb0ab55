/*
 * Shows a tab of local media collections that refreshes when the media store reports a change or
 * media is selected, and that flags partial photo or video access. The media-store observer is
 * obtained lazily, registered as a listener when the view binding is created and removed when it
 * is destroyed. Permission status comes from checking the current collection items, and each
 * status change shows or hides the partial-access message.
 */
package mediapicker

import android.net.Uri
import android.os.Bundle
import app.binding2.ListProgressBinding
import app.ui.tab.MediaCollectionTabFragment
import bcl.media.MediaStoreObserver
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.fragment.permission.utils.PermissionStatus
import com.galdafen.droid.picker.ui.fragment.utils.capture.CapturedMedia
import bcl.listener.MediaListener
import permission.ui.BasePermissionFragment
import permission.ui.PermissionDialogFragment
import app.androidext.checkPermissions
import app.androidext.show

abstract class LocalMediaPickerFragment :
    MediaCollectionTabFragment<LocalMediaFile, LocalMediaCollection>(),
    MediaListener {
    /**
     * The observer is fetched only on first access, which is when the view binding is created.
     */
    private val permissionHelperLazy = lazy {
        MediaStoreObserver.getOrCreate(context)
    }
    private val permissionHelper: MediaStoreObserver get() = permissionHelperLazy.value

    override fun onViewBindingCreated(viewBinding: ListProgressBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        permissionHelper.addListener(this)

        binding.partialPermissionErrorTextView.apply {
            setOnClickListener {
                dismissPermissionPrompt()
            }
        }
    }

    override fun onMediaSelected(mediaFile: MediaFile, media: CapturedMedia) {
        super.onMediaSelected(mediaFile, media)
        scheduleRefresh()
    }

    override fun createPermissionFragment(): BasePermissionFragment<*> =
        PermissionDialogFragment()

    override fun resolvePermissionStatus(): PermissionStatus = PermissionStatus.Local(
        context.checkPermissions(collectionItems)
    )

    final override fun onMediaChanged(uri: Uri) {
        scheduleRefresh()
    }

    override fun onPermissionStatusChanged(status: PermissionStatus) {
        super.onPermissionStatusChanged(status)
        when (status) {
            is PermissionStatus.Local -> {
                // takeWhile stops at the first result for a permission other than Photos or
                // Videos, so only the leading photo and video results are checked; if any of them
                // is PartialGranted, the message is shown, and a list that starts with another
                // permission hides it.
                val isPartialAccess = status.result.asSequence().takeWhile { result ->
                    result.permission is Permission.Photos ||
                        result.permission is Permission.Videos
                }.any { result -> result is PermissionResult.PartialGranted }
                binding.partialPermissionErrorTextView.show(isPartialAccess)
            }

            else -> {}
        }
    }

    override fun onDestroyViewBinding(viewBinding: ListProgressBinding) {
        super.onDestroyViewBinding(viewBinding)
        // Removing the listener here keeps registration paired with onViewBindingCreated, so each
        // new view binding adds it only once.
        permissionHelper.removeListener(this)
    }
}
