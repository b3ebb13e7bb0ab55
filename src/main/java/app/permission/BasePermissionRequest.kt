package app.permission

import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks runtime permissions for a screen, through its fragment when there is one (build it in the
 * fragment's onCreate), else through the activity (before it starts). When the system says a
 * rationale is due and a message is set, a dialog titled with the group names explains the request
 * first.
 */
abstract class BasePermissionRequest(
    private val activity: AppCompatActivity,
    private val fragment: Fragment?
) {
    interface PermissionCallback {
        fun onPermissionGranted(permission: String)
        fun onPermissionDenied(permission: String, isPermanent: Boolean)
    }

    interface MultiPermissionCallback {
        fun onAllGranted(permissions: Array<String>)
        fun onSomeDenied(
            permissions: Array<String>, grantedPermissions: Array<String>,
            deniedPermissions: Array<String>, isPermanent: Boolean
        )
    }

    private var groupNames: Array<String> = emptyArray()
    private var message: String? = null
    private var onAnswer: ((Map<String, Boolean>) -> Unit)? = null
    private val launcher: ActivityResultLauncher<Array<String>> =
        ((fragment ?: activity) as ActivityResultCaller).registerForActivityResult(RequestMultiplePermissions()) {
            onAnswer?.invoke(it)
            onAnswer = null
        }

    fun setGroupNames(groupNames: Array<String>) {
        this.groupNames = groupNames
    }

    fun setMessage(message: String) {
        this.message = message
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun shouldShowRationale(permission: String) =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /** A denial is permanent when the system would no longer explain any of the denied ones. */
    fun requestMultiplePermissions(permissions: Array<String>, callback: MultiPermissionCallback) {
        ask(permissions) { answer ->
            val granted = permissions.filter { answer[it] == true || isGranted(it) }.toTypedArray()
            val denied = permissions.filterNot { it in granted }.toTypedArray()
            if (denied.isEmpty()) callback.onAllGranted(permissions)
            else callback.onSomeDenied(permissions, granted, denied, denied.none { shouldShowRationale(it) })
        }
    }

    fun requestPermission(permission: String, callback: PermissionCallback) {
        ask(arrayOf(permission)) { answer ->
            if (answer[permission] == true || isGranted(permission)) callback.onPermissionGranted(permission)
            else callback.onPermissionDenied(permission, !shouldShowRationale(permission))
        }
    }

    private fun ask(permissions: Array<String>, onResult: (Map<String, Boolean>) -> Unit) {
        if (permissions.all { isGranted(it) }) {
            onResult(emptyMap())
            return
        }
        val launch = {
            onAnswer = onResult
            launcher.launch(permissions)
        }
        val explanation = message
        if (explanation == null || permissions.none { shouldShowRationale(it) }) {
            launch()
            return
        }
        AlertDialog.Builder(fragment?.requireContext() ?: activity)
            .setTitle(groupNames.joinToString())
            .setMessage(explanation)
            .setPositiveButton(android.R.string.ok) { _, _ -> launch() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(emptyMap()) }
            .setOnCancelListener { onResult(emptyMap()) }
            .show()
    }
}
