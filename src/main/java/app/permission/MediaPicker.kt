package app.permission

import android.Manifest.permission.RECORD_AUDIO
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Asks for the microphone (the editor's voice-over), beside MediaPermissionRequest.
 */
class MediaPicker(activity: AppCompatActivity, fragment: Fragment?) : PermissionRequest(activity, fragment) {
    override val permissions: Array<String>? = null
    override val audioPermission: String = RECORD_AUDIO
}
