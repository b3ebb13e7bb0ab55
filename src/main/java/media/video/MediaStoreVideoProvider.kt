/*
 * Turns media store rows and the request's sample videos into LocalVideo values. createMediaFile
 * reads one cursor row through the columns getExtraColumns names, falling back to defaults for
 * absent fields, while listFiles builds the samples with placeholder ids, files and dates;
 * hasMediaPermission checks the video read permission.
 */
package media.video

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore.Video
import app.androidext.checkPermission
import app.content.getFileLength
import app.picker.local.LocalMediaFileLoader
import bcl.util.getEmptyFile
import bcl.util.getEpoch
import bcl.util.listOrNull
import bcl.util.toDate
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.SampleLocalMediaFile
import java.util.Date

/**
 * The device's videos from the media store, as LocalVideo, with the request's video samples first.
 */
open class MediaStoreVideoProvider : LocalMediaFileLoader() {

    override fun hasMediaPermission(context: Context): Boolean {
        return context.checkPermission(Permission.videos()).isGranted
    }

    /**
     * createMediaFile reads each of these by name through getColumnIndexOrThrow, which throws
     * IllegalArgumentException when the cursor lacks the column, so a column read there must stay
     * listed here.
     */
    override fun getExtraColumns(): List<String> = listOf(
        Video.Media._ID,
        Video.Media.TITLE,
        Video.Media.SIZE,
        Video.Media.MIME_TYPE,
        Video.Media.DATE_ADDED,
        Video.Media.DATE_MODIFIED,
        Video.Media.DESCRIPTION,
        Video.Media.WIDTH,
        Video.Media.HEIGHT,
        Video.Media.ORIENTATION,
        Video.Media.DURATION
    )

    override fun listFiles(context: Context, request: LocalMediaFileRequest): List<LocalVideo> {
        // Only Video samples are kept; when listOrNull gives null the result is an empty list.
        return request.sampleMediaFileList.filterIsInstance<SampleLocalMediaFile.Video>().listOrNull()?.map {
            // Samples have no store row, so the id is 0, isSample is true, both files are empty
            // and both dates are the epoch.
            LocalVideo(
                mediaStoreId = 0L,
                uri = it.uri,
                isSample = true,
                title = it.title,
                size = it.size,
                mimeType = it.mimeType,
                absoluteFile = getEmptyFile(),
                relativeFile = getEmptyFile(),
                addedDate = getEpoch(),
                modifiedDate = getEpoch(),
                description = it.description,
                width = it.width,
                height = it.height,
                orientation = it.orientation,
                duration = it.duration,
                language = "",
                tags = ""
            )
        } ?: emptyList()
    }

    override fun createMediaFile(context: Context, mediaUri: Uri, cursor: Cursor): LocalVideo {
        // A null id falls back to 0; the item URI is mediaUri with the id appended, so id 42 gives
        // mediaUri/42.
        val id = cursor.longOrNull(Video.Media._ID) ?: 0L
        val videoUri = ContentUris.withAppendedId(mediaUri, id)
        // A missing or zero size is asked of the content resolver.
        val size = cursor.longOrNull(Video.Media.SIZE)?.takeIf { it > 0 }
            ?: context.contentResolver.getFileLength(videoUri)
        val files = resolveFilePair(cursor, context, videoUri)
        // Absent text fields become empty strings and absent numbers 0, but absent dates become
        // the current time rather than the epoch used for samples.
        return LocalVideo(
            mediaStoreId = id,
            uri = videoUri,
            isSample = false,
            title = cursor.stringOrNull(Video.Media.TITLE) ?: "",
            size = size,
            mimeType = cursor.stringOrNull(Video.Media.MIME_TYPE) ?: "",
            absoluteFile = files.absoluteFile,
            relativeFile = files.relativeFile,
            // The media store keeps dates in seconds.
            addedDate = cursor.longOrNull(Video.Media.DATE_ADDED)?.times(1000L)?.toDate() ?: Date(),
            modifiedDate = cursor.longOrNull(Video.Media.DATE_MODIFIED)?.times(1000L)?.toDate() ?: Date(),
            description = cursor.stringOrNull(Video.Media.DESCRIPTION) ?: "",
            width = cursor.longOrNull(Video.Media.WIDTH)?.toInt() ?: 0,
            height = cursor.longOrNull(Video.Media.HEIGHT)?.toInt() ?: 0,
            orientation = cursor.longOrNull(Video.Media.ORIENTATION)?.toInt() ?: 0,
            duration = cursor.longOrNull(Video.Media.DURATION) ?: 0L,
            // The media store no longer keeps a language or tags (always null since Android 10).
            language = "",
            tags = ""
        )
    }

    /**
     * Cursor.getLong does not report a null field, so isNull is checked first and callers choose
     * their own default.
     */
    private fun Cursor.longOrNull(column: String): Long? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getLong(index)
    }

    /**
     * The same null check for text, so a missing title or type can become an empty string instead
     * of null.
     */
    private fun Cursor.stringOrNull(column: String): String? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getString(index)
    }
}
