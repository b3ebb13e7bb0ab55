package app.media5;

import android.content.Context;

import app.permission2.PermissionHelper;

/**
 * The media permission the editor screens need: the one MainActivity asks for
 * (PermissionHelper.getSecondaryPermission); a partial grant counts.
 */
public abstract class PermissionUtils {

    public static boolean hasMediaPermission(Context context) {
        return PermissionHelper.checkPermission(context, PermissionHelper.getSecondaryPermission()).isGranted();
    }
}
