/*
 * Static shortcuts that return the photos permission as primary and the videos permission as
 * secondary. checkPermission passes a context and permission to ContextKt.checkPermission and
 * returns its result unchanged.
 */
package app.permission2;

import app.androidext.ContextKt;

import android.content.Context;

import com.galdafen.droid.common.permission.data.Permission;
import com.galdafen.droid.common.permission.data.PermissionResult;

public abstract class PermissionHelper {

    public static Permission getPrimaryPermission() {
        return Permission.Companion.photos();
    }

    public static Permission getSecondaryPermission() {
        return Permission.Companion.videos();
    }

    public static PermissionResult checkPermission(Context context, Permission permission) {
        return ContextKt.checkPermission(context, permission);
    }
}
