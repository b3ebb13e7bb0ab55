/*
 * Abstract Media subtype for a single file with a Uri, a MIME type and a sample flag. equals first
 * requires the base id and color to match, then compares all three fields. hashCode folds the same
 * fields in the same order with factor 31, so equal files get equal hashes.
 */
package com.galdafen.droid.picker.provider.media

import android.net.Uri
import androidx.annotation.Keep
import java.util.UUID

@Keep
abstract class MediaFile(
    id: UUID, accentColor: Int,
    @Transient
    open val uri: Uri,
    @Transient
    open val mimeType: String,
    @Transient
    open val isSample: Boolean
) : Media(id, accentColor) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaFile) return false
        if (!super.equals(other)) return false

        if (uri != other.uri) return false
        if (mimeType != other.mimeType) return false
        if (isSample != other.isSample) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + uri.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + isSample.hashCode()
        return result
    }


}
