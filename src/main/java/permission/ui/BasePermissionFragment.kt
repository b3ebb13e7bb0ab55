/*
 * Collects permissions from the nearest collection or file list fragment above this one and asks
 * the system for them. requestPermission moves to the UI thread. requestPermissions may first show
 * the subclass's denied dialog, then launches the request through the launcher registered in
 * onCreate. handlePermissionResult checks the grants again and either notifies a
 * PermissionCallback or shows the rationale dialog. Two saved flags link these steps.
 */
package permission.ui

import filelist.MediaFileListFragment
import android.app.Dialog
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import app.androidext.allGranted
import app.androidext.checkPermissions
import app.ui.BaseBindingFragment
import app.mediacollection.ui.MediaCollectionFragment
import app.state.SavedStateDelegate
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.common.permission.data.PermissionResult

abstract class BasePermissionFragment<VB : ViewBinding> : BaseBindingFragment<VB>() {

    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * True from the launch until the result arrives, which blocks a second launch. It starts false
     * and is stored under SAVED_KEY_IS_REQUESTED.
     */
    private var isRequested: Boolean by SavedStateDelegate<BasePermissionFragment<VB>, Boolean>(
        key = SAVED_KEY_IS_REQUESTED,
        savedStateHandle = { savedStateHandle },
        initialValue = { false }
    )

    /**
     * Set once the denied dialog has been shown, so the next call skips the dialog and launches
     * the request.
     */
    private var isRationalRequested: Boolean by SavedStateDelegate<BasePermissionFragment<VB>, Boolean>(
        key = SAVED_KEY_IS_RATIONAL_REQUESTED,
        savedStateHandle = { savedStateHandle },
        initialValue = { false }
    )

    /**
     * The result map is ignored, and every collected permission is checked again. isRequested is
     * cleared first so that a later request can launch.
     */
    private fun handlePermissionResult(result: Map<String, Boolean>) {
        isRequested = false
        with(context.checkPermissions(collectPermissions())) {
            if (this.allGranted()) {
                permissionCallback()?.onPermissionsUpdated()
            } else {
                createRationaleDialog(this)?.show()
            }
        }
    }

    private fun requestPermissions() {
        if (isRequested) return

        // Each Permission may carry several names, and the set drops duplicates, e.g. [A, B] and
        // [B] give A, B.
        val permissions = collectPermissions().map { it.names }.flatten().toSet().toTypedArray()

        // When there is nothing to ask for, the method stops here and leaves both flags unchanged.
        if (permissions.isEmpty()) return

        if (!isRationalRequested && shouldShowRationale(permissions)) {
            // Without a dialog to show, the permissions are requested directly
            createDeniedDialog()?.run {
                show()
                isRationalRequested = true
                return
            }
        }

        // Clearing isRationalRequested lets the denied dialog appear again if the user refuses
        // this request.
        isRequested = true
        isRationalRequested = false
        permissionLauncher?.launch(permissions)
    }

    /** Asks for the permissions of the list or collection above (once at a time). */
    fun requestPermission() {
        // requireActivity throws if the fragment is not attached.
        requireActivity().runOnUiThread { requestPermissions() }
    }

    /**
     * A MediaCollectionFragment ancestor wins and supplies all its collectionItems. Without one,
     * only the Permission items among a MediaFileListFragment ancestor's selected items are used.
     * With neither ancestor the list is empty.
     */
    protected fun collectPermissions(): List<Permission> {
        val permissions = mutableListOf<Permission>()

        var parent: Fragment? = parentFragment
        while (parent != null && parent !is MediaCollectionFragment<*, *, *>) {
            parent = parent.parentFragment
        }
        if (parent is MediaCollectionFragment<*, *, *>) {
            permissions.addAll(
                parent.collectionItems
            )
            return permissions
        }

        parent = parentFragment
        while (parent != null && parent !is MediaFileListFragment<*>) {
            parent = parent.parentFragment
        }
        if (parent is MediaFileListFragment<*>) {
            permissions.addAll(
                parent.getSelectedItems().filterIsInstance<Permission>()
            )
        }

        return permissions
    }

    /** The nearest fragment above that shows what this one asks for. */
    private fun permissionCallback(): PermissionCallback? =
        generateSequence(parentFragment) { it.parentFragment }.firstNotNullOfOrNull { it as? PermissionCallback }

    /**
     * True if any single name needs a rationale.
     */
    protected fun shouldShowRationale(permissions: Array<String>): Boolean {
        return permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                it
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because AndroidX requires registerForActivityResult to be called
        // before the fragment is started.
        permissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                handlePermissionResult(result)
            }
    }

    /**
     * Receives the checked results after a refusal. Returning null shows nothing.
     */
    protected abstract fun createRationaleDialog(result: List<PermissionResult>): Dialog?

    protected abstract fun createDeniedDialog(): Dialog?

    companion object {
        private const val SAVED_KEY_IS_REQUESTED = "local_permission_fragment_saved_key_is_requested"
        private const val SAVED_KEY_IS_RATIONAL_REQUESTED = "local_permission_fragment_saved_key_rational_requested"
    }
}
