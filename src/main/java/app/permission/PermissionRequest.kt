/*
 * Base for permission requests that turns a subclass's permission choice into a single granted or
 * denied answer. requestPermissions asks for the permissions array through
 * requestMultiplePermissions when it is non-null, and otherwise requests the single
 * audioPermission.
 */
package app.permission

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.permission.BasePermissionRequest.MultiPermissionCallback
import app.permission.BasePermissionRequest.PermissionCallback

abstract class PermissionRequest(
    private val activity: AppCompatActivity,
    private val fragment: Fragment?
) : BasePermissionRequest(activity, fragment) {
    abstract val permissions: Array<String>?
    abstract val audioPermission: String?

    interface PermissionListener {
        fun onGranted()
        fun onDenied()
    }

    fun requestPermissions(onPermissionListener: PermissionListener) {
        val permissions = permissions
        // A subclass must make at least one of the two properties non-null, because the fallback
        // asserts audioPermission.
        if (permissions != null) {
            requestMultiplePermissions(permissions, object : MultiPermissionCallback {
                override fun onAllGranted(permissions: Array<String>) {
                    onPermissionListener.onGranted()
                }

                override fun onSomeDenied(
                    permissions: Array<String>, grantedPermissions: Array<String>,
                    deniedPermissions: Array<String>, isPermanent: Boolean
                ) {
                    // Any denial, even one where some permissions were granted, reports onDenied,
                    // and isPermanent is not passed on.
                    onPermissionListener.onDenied()
                }
            })
        } else {
            requestPermission(audioPermission!!, object : PermissionCallback {
                override fun onPermissionGranted(permission: String) {
                    onPermissionListener.onGranted()
                }

                override fun onPermissionDenied(permission: String, isPermanent: Boolean) {
                    onPermissionListener.onDenied()
                }
            })
        }
    }
}
