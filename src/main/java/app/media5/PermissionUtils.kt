package app.media5

import android.content.Context
import app.androidext.checkPermission
import app.permission2.PermissionHelper

object PermissionUtils {
    /**
     * True when the videos can be read: the permission that the screens ask for as the secondary
     * one is granted (fully or for the user's selection).
     */
    @JvmStatic
    fun hasMediaPermission(context: Context): Boolean =
        context.checkPermission(PermissionHelper.getSecondaryPermission()).isGranted
}
