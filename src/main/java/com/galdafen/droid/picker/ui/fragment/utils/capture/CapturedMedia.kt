package com.galdafen.droid.picker.ui.fragment.utils.capture

import android.os.Parcelable
import androidx.annotation.Keep
import bcl.util.newUuid
import java.util.UUID
import kotlinx.parcelize.Parcelize

/**
 * One capture with the camera that a picker starts, told apart by its id.
 */
@Keep
@Parcelize
data class CapturedMedia(val id: UUID) : Parcelable {
    companion object {
        fun create(): CapturedMedia = CapturedMedia(newUuid())
    }
}
