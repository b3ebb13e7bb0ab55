package permission.ui

/**
 * A fragment that shows what a permission fragment below it asks for; told when the permissions
 * may have changed (granted after a request, or changed in the settings).
 */
interface PermissionCallback {
    fun onPermissionsUpdated()
}
