/*
 * Turns the current grant state of a media or notification Permission into one of three results:
 * Granted, Denied or PartialGranted. resolveResult reads the states of the names in
 * permission.names through checkPermissionStates and tests the returned map for each permission
 * type. When the newer media permission is not granted, it falls back to the legacy storage
 * permissions. Results are Parcelable so they can be passed in bundles.
 */
package com.galdafen.droid.common.permission.data

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Parcelable
import androidx.annotation.Keep
import app.androidext.checkPermissionStates
import app.androidext.isSdkAtLeast
import kotlinx.parcelize.Parcelize

@Parcelize
sealed class PermissionResult(
    open val permission: Permission,
) : Parcelable {

    @Keep
    @Parcelize
    data class Granted(
        override val permission: Permission,
    ) : PermissionResult(permission)

    @Keep
    @Parcelize
    data class Denied(
        override val permission: Permission,
    ) : PermissionResult(permission)

    @Keep
    @Parcelize
    data class PartialGranted(
        override val permission: Permission,
    ) : PermissionResult(permission)

    /**
     * True for both Granted and PartialGranted, so callers that need full access must also check
     * isPartialGranted.
     */
    val isGranted: Boolean
        get() = this is Granted || this.isPartialGranted

    val isPartialGranted: Boolean
        get() = this is PartialGranted

    companion object {

        /**
         * Every branch reads the map with == true, so a name that is missing from the map or
         * mapped to null counts as not granted.
         */
        fun resolveResult(context: Context, permission: Permission): PermissionResult {
            return when (permission) {
                is Permission.Audios -> {
                    val checkResults = context.checkPermissionStates(permission.names)
                    // On TIRAMISU and later, the audio media permission alone is enough; otherwise
                    // either legacy storage permission grants access, whatever the SDK level.
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) && checkResults[Manifest.permission.READ_MEDIA_AUDIO] == true) {
                        Granted(permission)
                    } else if (checkResults[Manifest.permission.READ_EXTERNAL_STORAGE] == true ||
                        checkResults[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
                    ) {
                        Granted(permission)
                    } else {
                        Denied(permission)
                    }
                }
                is Permission.Notification -> {
                    // Below TIRAMISU no state is queried and the result is always Granted.
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                        val results =  context.checkPermissionStates(permission.names)[Manifest.permission.POST_NOTIFICATIONS]
                        if (results == true) {
                            Granted(permission)
                        } else {
                            Denied(permission)
                        }
                    } else {
                        return Granted(permission)
                    }
                }

                is Permission.Photos -> {
                    val checkResults = context.checkPermissionStates(permission.names)
                    // Order matters here. A full image grant is tested before the user-selected
                    // grant, so at SDK level 34 with both granted the result is Granted, and with
                    // only READ_MEDIA_VISUAL_USER_SELECTED it is PartialGranted.
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) && checkResults[Manifest.permission.READ_MEDIA_IMAGES] == true) {
                        Granted(permission)
                    } else if (isSdkAtLeast(34) && checkResults[Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED] == true) {
                        PartialGranted(permission)
                    } else if (checkResults[Manifest.permission.READ_EXTERNAL_STORAGE] == true ||
                        checkResults[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
                    ) {
                        // A legacy storage grant counts as full access on any SDK level once no
                        // media permission has matched.
                        Granted(permission)
                    } else {
                        Denied(permission)
                    }
                }
                is Permission.Videos -> {
                    val checkResults = context.checkPermissionStates(permission.names)
                    // Uses the same precedence as Photos, testing READ_MEDIA_VIDEO in place of
                    // READ_MEDIA_IMAGES.
                    if (isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) && checkResults[Manifest.permission.READ_MEDIA_VIDEO] == true) {
                        Granted(permission)
                    } else if (isSdkAtLeast(34) && checkResults[Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED] == true) {
                        PartialGranted(permission)
                    } else if (checkResults[Manifest.permission.READ_EXTERNAL_STORAGE] == true ||
                        checkResults[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
                    ) {
                        Granted(permission)
                    } else {
                        Denied(permission)
                    }
                }
            }
        }
    }
}
