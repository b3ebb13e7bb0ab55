/*
 * Builds LocalImage values for a local image picker in two ways. createMediaFile turns the current
 * row of a MediaStore cursor into one image, and listFiles turns the sample images carried by a
 * request into images flagged isSample. getExtraColumns names every column that createMediaFile
 * reads. The cursor helpers at the bottom find columns with getColumnIndexOrThrow, so a column
 * missing from the cursor throws rather than reading as null. hasMediaPermission depends on the
 * photos permission being granted.
 */
package picker.local.image

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.androidext.checkPermission
import app.content.getFileLength
import app.picker.local.LocalMediaFileLoader
import bcl.util.getEmptyFile
import bcl.util.getEpoch
import bcl.util.listOrNull
import bcl.util.toDate
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.vendor.local.data.file.image.LocalImage
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.SampleLocalMediaFile
import java.util.Date

internal class LocalImageQuery : LocalMediaFileLoader() {

    override fun hasMediaPermission(context: Context) = context.checkPermission(Permission.photos()).isGranted

    override fun getExtraColumns() = mutableListOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DESCRIPTION,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.ORIENTATION
    ).toList()

    override fun listFiles(context: Context, request: LocalMediaFileRequest): List<LocalImage> {
        // Only SampleLocalMediaFile.Image entries are kept. Sample images have no MediaStore row,
        // so they get id 0, empty files and epoch dates. The result is an empty list when
        // listOrNull returns null.
        return request.sampleMediaFileList.filterIsInstance<SampleLocalMediaFile.Image>().listOrNull()
            ?.map { sampleImage ->
                LocalImage(
                    mediaStoreId = 0L,
                    uri = sampleImage.uri,
                    isSample = true,
                    title = sampleImage.title,
                    size = sampleImage.size,
                    mimeType = sampleImage.mimeType,
                    absoluteFile = getEmptyFile(),
                    relativeFile = getEmptyFile(),
                    addedDate = getEpoch(),
                    modifiedDate = getEpoch(),
                    description = sampleImage.description,
                    width = sampleImage.width,
                    height = sampleImage.height,
                    orientation = sampleImage.orientation
                )
            } ?: return listOf()
    }

    override fun createMediaFile(
        context: Context,
        contentUri: Uri,
        cursor: Cursor
    ): LocalImage {
        // A null id becomes 0, so the content URI ends in "/0" instead of the row failing.
        val id = cursor.getLongOrNull(MediaStore.Images.Media._ID) ?: 0L
        val contentImageUri = ContentUris.withAppendedId(contentUri, id)
        val title = cursor.getStringOrNull(MediaStore.Images.Media.TITLE) ?: ""
        // A null or non-positive size, for example 0, fails takeIf. In that case the length is
        // requested from the content resolver using the image's own content URI.
        val size = cursor.getLongOrNull(MediaStore.Images.Media.SIZE)
            ?.takeIf { it > 0 }
            ?: context.contentResolver.getFileLength(contentImageUri)
        val mimeType = cursor.getStringOrNull(MediaStore.Images.Media.MIME_TYPE) ?: ""
        val description = cursor.getStringOrNull(MediaStore.Images.Media.DESCRIPTION)
            ?: ""
        // MediaStore stores dates in seconds
        val createdAt = cursor.getLongOrNull(MediaStore.Images.Media.DATE_ADDED)
            ?.times(1_000)
            ?.toDate()
            ?: Date()
        // Uses the same seconds-to-milliseconds step as DATE_ADDED, so 1_700_000_000 becomes
        // 1_700_000_000_000. A null column falls back to the current time.
        val modifiedAt = cursor.getLongOrNull(MediaStore.Images.Media.DATE_MODIFIED)
            ?.times(1_000)
            ?.toDate()
            ?: Date()
        // Missing width, height and orientation read as 0 instead of failing the row.
        val width = cursor.getIntOrNull(MediaStore.Images.Media.WIDTH) ?: 0
        val height = cursor.getIntOrNull(MediaStore.Images.Media.HEIGHT) ?: 0
        val orientation = cursor.getIntOrNull(MediaStore.Images.Media.ORIENTATION) ?: 0
        val finalFiles = resolveFilePair(cursor, context, contentImageUri)

        return LocalImage(
            mediaStoreId = id,
            uri = contentImageUri,
            isSample = false,
            title = title,
            size = size,
            mimeType = mimeType,
            absoluteFile = finalFiles.absoluteFile,
            relativeFile = finalFiles.relativeFile,
            addedDate = createdAt,
            modifiedDate = modifiedAt,
            description = description,
            width = width,
            height = height,
            orientation = orientation
        )
    }

}

private fun Cursor.getLongOrNull(column: String): Long? {
    // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
    // cursor. A present column holding SQL NULL returns null here, which keeps it distinct from a
    // stored 0.
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getLong(index)
}

private fun Cursor.getStringOrNull(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}

private fun Cursor.getIntOrNull(column: String): Int? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getInt(index)
}
