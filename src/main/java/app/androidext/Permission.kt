/*
 * True only when every result is granted; an empty list also gives true.
 */
package app.androidext

import com.galdafen.droid.common.permission.data.PermissionResult

fun List<PermissionResult>.allGranted() = all { it.isGranted }
