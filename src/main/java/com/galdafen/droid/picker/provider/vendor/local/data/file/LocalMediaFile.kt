/*
 * Base for locally stored media entries. It derives the MediaFile id from the uri string via
 * toNameUuid and passes default values, uri, MIME type and sample flag up to MediaFile. Equality
 * and hashing add every metadata field to MediaFile's own checks.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.file

import android.net.Uri

import androidx.annotation.Keep

import bcl.media.defaultMediaFileValue
import bcl.util.toNameUuid

import com.galdafen.droid.picker.provider.media.MediaFile

import java.io.File
import java.util.Date

@Keep
abstract class LocalMediaFile(
    uri: Uri,
    mimeType: String,
    isSample: Boolean,
    @Transient open val title : String,
    @Transient open val size : Long,
    @Transient open val mediaStoreId : Long,
    @Transient open val absoluteFile : File,
    @Transient open val relativeFile : File,
    @Transient open val addedDate : Date,
    @Transient open val modifiedDate : Date
) : MediaFile(uri.toString().toNameUuid(), defaultMediaFileValue(), uri, mimeType, isSample){
    /**
     * Each subclass supplies this; it takes no part in equals or hashCode.
     */
    abstract val externalContentUri: Uri

    @Suppress("RedundantIf")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the same runtime class, so different subclasses never compare equal, even with
        // identical fields.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as LocalMediaFile

        if (uri != other.uri) return false
        if (title != other.title) return false
        if (size != other.size) return false
        if (mimeType != other.mimeType) return false
        if (mediaStoreId != other.mediaStoreId) return false
        if (absoluteFile != other.absoluteFile) return false
        if (relativeFile != other.relativeFile) return false
        if (addedDate != other.addedDate) return false
        if (modifiedDate != other.modifiedDate) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from MediaFile's hash and folds in the same fields equals compares, so equal
        // objects hash alike.
        var result = super.hashCode()
        result = 31 * result + uri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + mediaStoreId.hashCode()
        result = 31 * result + absoluteFile.hashCode()
        result = 31 * result + relativeFile.hashCode()
        result = 31 * result + addedDate.hashCode()
        result = 31 * result + modifiedDate.hashCode()
        return result
    }


}
