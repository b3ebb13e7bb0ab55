/*
 * Abstract base that passes its constructor arguments unchanged to MediaFile and adds nothing.
 */
package app.picker.media

import android.net.Uri
import com.galdafen.droid.picker.provider.media.MediaFile
import java.util.UUID

abstract class MediaFileBase(
    id: UUID,
    type: Int,
    uri: Uri,
    mimeType: String,
    isVideo: Boolean
) : MediaFile(id, type, uri, mimeType, isVideo)
