/*
 * Chooses which media read permissions to request based on whether gallery access, audio access or
 * both are wanted, and gives the base request matching group names and an explanatory message.
 * setMediaTypes stores both flags and sets the text. The permissions and audioPermission getters
 * read the flags, so exactly one of them is non-null for every choice except neither.
 */
package app.permission

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

class MediaPermissionRequest(
    private val activity: AppCompatActivity,
    private val fragment: Fragment?, gallery: Boolean, audio: Boolean
) : PermissionRequest(
    activity, fragment
) {
    companion object {
        /**
         * From API 33 (TIRAMISU) the granular READ_MEDIA permissions apply; older versions fall
         * back to external storage permissions in every case.
         */
        private val GALLERY_PERMISSIONS = if (SDK_INT >= TIRAMISU) arrayOf(
            READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO
        ) else arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

        private val PHOTO_PERMISSIONS =
            if (SDK_INT >= TIRAMISU) arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            else arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        private val AUDIO_PERMISSION: String =
            if (SDK_INT < TIRAMISU) READ_EXTERNAL_STORAGE else READ_MEDIA_AUDIO
    }

    /**
     * These are declared before init, so their true initialisers run first and setMediaTypes then
     * overwrites them; moving them below init would reset both to true.
     */
    private var galleryRequested = true
    private var audioRequested = true

    init {
        setMediaTypes(gallery, audio)
    }

    override val permissions: Array<String>?
        get() = if (galleryRequested && !audioRequested) PHOTO_PERMISSIONS else if (galleryRequested && audioRequested) GALLERY_PERMISSIONS else null

    override val audioPermission: String?
        get() = if (!galleryRequested && audioRequested) AUDIO_PERMISSION else null

    fun setMediaTypes(gallery: Boolean, audio: Boolean) {
        galleryRequested = gallery
        audioRequested = audio
        // When both flags are false no branch runs, which leaves any earlier group names and
        // message unchanged.
        if (gallery && !audio) {
            setGroupNames(arrayOf("Gallery"))
            setMessage("This lets you choose from your gallery, and enables other features for photos and videos.")
        } else if (audio && !gallery) {
            setGroupNames(arrayOf("Music & Audio"))
            setMessage("This lets you choose from your audio, and enables other features for Music.")
        } else if (audio && gallery) {
            setGroupNames(arrayOf("Storage"))
            setMessage("This lets you choose from your gallery, and enables other features for photos, videos and music")
        }
    }
}
