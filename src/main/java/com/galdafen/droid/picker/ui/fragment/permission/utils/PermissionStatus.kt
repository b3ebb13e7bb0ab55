/*
 * Parcelable status holding either local permission results or an internet connectivity flag.
 * Because the interface is sealed, a when over it must handle both cases.
 */
package com.galdafen.droid.picker.ui.fragment.permission.utils

import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.common.permission.data.PermissionResult
import kotlinx.parcelize.Parcelize

sealed interface PermissionStatus : Parcelable {

    @Keep
    @Parcelize
    data class Local(val result: List<PermissionResult>) : PermissionStatus

    @Keep
    @Parcelize
    data class Internet(val isConnected: Boolean) : PermissionStatus
}
