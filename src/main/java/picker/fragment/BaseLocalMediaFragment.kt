/*
 * Base for local media lists that only does extra work when it is the top-most fragment, meaning
 * it has no parent. Such a fragment subscribes to MediaStoreObserver when its view binding is
 * created and unsubscribes when the binding is destroyed. Media changes and selections then
 * schedule a refresh, and permission changes toggle a partial-permission message that refreshes
 * the content when tapped. Nested fragments skip all of this and rely on their parent.
 */
package picker.fragment

import adapter.MediaAdapter
import android.net.Uri
import android.os.Bundle
import app.androidext.checkPermissions
import app.binding2.RecyclerFrameBinding
import app.media3.MediaFileListAdapter
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.ui.fragment.permission.utils.PermissionStatus
import com.galdafen.droid.picker.ui.fragment.utils.capture.CapturedMedia
import bcl.listener.MediaListener
import filelist.MediaFileListFragment
import bcl.media.MediaStoreObserver
import permission.ui.BasePermissionFragment
import permission.ui.PermissionDialogFragment
import app.androidext.show

abstract class BaseLocalMediaFragment<M : LocalMediaFile> : MediaFileListFragment<M>(), MediaListener {
    /**
     * Created on first access with the current context, which happens only in top-level binding
     * callbacks.
     */
    private val permissionHelperLazy: Lazy<MediaStoreObserver> = lazy {
        MediaStoreObserver.getOrCreate(context)
    }

    private val permissionHelper: MediaStoreObserver
        get() = permissionHelperLazy.value

    override fun createAdapter(): MediaFileListAdapter {
        // A cacheKey of "abc" yields the adapter key "local_media_file:abc", so each fragment
        // keeps its own cache slot.
        return MediaAdapter("local_media_file:${this.cacheKey}")
    }

    override fun onMediaSelected(mediaFile: MediaFile, media: CapturedMedia) {
        super.onMediaSelected(mediaFile, media)

        /**
         * Refresh list only at the parent fragment.
         * If this is the top-most fragment, refresh itself.
         */
        if (!hasParentFragment()) {
            scheduleRefresh()
        }
    }

    override fun resolvePermissionStatus(): PermissionStatus {
        // Only selected items that are Permission instances are checked; other selected items are
        // ignored.
        return PermissionStatus.Local(
            result = context.checkPermissions(getSelectedItems().filterIsInstance<Permission>()),
        )
    }

    override fun onPermissionChanged(status: PermissionStatus) {
        super.onPermissionChanged(status)

        /**
         * Top level fragment only supports the partial permission view.
         */
        if (!hasParentFragment() && status is PermissionStatus.Local) {
            // Only photo and video results count: photos PartialGranted shows the message, while
            // audios PartialGranted alone leaves it hidden.
            val isVisible = status.result.asSequence()
                .filter { it.permission is Permission.Photos || it.permission is Permission.Videos }
                .any { result -> result is PermissionResult.PartialGranted }

            binding.partialPermissionErrorTextView.show(isVisible)
        }
    }

    override fun onViewBindingCreated(viewBinding: RecyclerFrameBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)

        /**
         * Top level fragment only supports the partial permission view.
         */
        if (!hasParentFragment()) {
            // Must stay paired with the removeListener call under the same condition, or the
            // observer keeps a reference to a destroyed view.
            permissionHelper.addListener(this)
            binding.partialPermissionErrorTextView.setOnClickListener { _ ->
                refreshContent()
            }
        }
    }

    override fun createPermissionFragment(): BasePermissionFragment<*> {
        return PermissionDialogFragment()
    }

    /**
     * Final so subclasses cannot bypass the top-level guard.
     */
    final override fun onMediaChanged(uri: Uri) {
        /**
         * This is only valid then the top-most fragment is the one receiving the changes.
         */
        if (!hasParentFragment()) {
            scheduleRefresh()
        }
    }

    override fun onDestroyViewBinding(viewBinding: RecyclerFrameBinding) {
        super.onDestroyViewBinding(viewBinding)

        /**
         * Top level fragment only supports the partial permission view.
         */
        if (!hasParentFragment()) {
            permissionHelper.removeListener(this)
        }
    }
}
