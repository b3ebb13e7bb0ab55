package app.permission

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** The device's music can be read (what MediaPermissionRequest asks for audio). */
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean =
        isGranted(context, if (SDK_INT >= TIRAMISU) READ_MEDIA_AUDIO else READ_EXTERNAL_STORAGE)

    @JvmStatic
    fun hasRecordAudioPermission(context: Context): Boolean = isGranted(context, RECORD_AUDIO)

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
