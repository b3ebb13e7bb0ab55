/*
 * Wraps ContentResolver calls into small helpers for building and running queries, writing rows,
 * reading image bounds, copying between uris and measuring file size. The insert and update
 * helpers build ContentValues from a lambda and pick the Bundle-taking overload on API 30 and
 * above. queryWith builds a ContentResolverQuery and passes it to runQuery, and hasMatchingId uses
 * that path to look up a single _id. getImageInfo calls getFileLength for its size field, and
 * every descriptor or stream opened here is closed by use.
 */
package app.content

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import app.androidext.getAppContext
import app.androidext.isContentUri
import app.androidext.orNullIfEmpty
import app.androidext.parseContentId
import app.bitmap.BitmapInfo
import com.galdafen.droid.common.database.query.ContentResolverQuery
import java.io.BufferedInputStream
import java.io.BufferedOutputStream

inline fun ContentResolver.updateValues(
    uri: Uri,
    extras: Bundle? = null,
    block: ContentValues.() -> Unit
): Int {
    val values = ContentValues().apply(block)
    // On API 30 and above extras go to the provider; older platforms lack that overload, so extras
    // are dropped and the update runs with null selection and selection args.
    return if (SDK_INT >= 30) {
        update(uri, values, extras)
    } else {
        update(uri, values, null, null)
    }
}

inline fun ContentResolver.insertValues(
    uri: Uri, extras: Bundle? = null,
    block: ContentValues.() -> Unit
): Uri? {
    val values = ContentValues().apply(block)
    return if (SDK_INT >= 30) {
        insert(uri, values, extras)
    } else {
        insert(uri, values)
    }
}

val appResolver: ContentResolver get() = getAppContext().contentResolver

fun ContentResolver.runQuery(contentResolverQuery: ContentResolverQuery): Cursor? {
    return query(
        contentResolverQuery.uri, contentResolverQuery.projections,
        contentResolverQuery.selectionSql,
        contentResolverQuery.selectionArgs,
        contentResolverQuery.orderBySql
    )
}

fun ContentResolver.queryWith(
    uri: Uri,
    builderAction: ContentResolverQuery.Builder.() -> Unit
): Cursor? {
    val query: ContentResolverQuery.Builder = ContentResolverQuery.Builder(uri)
    builderAction(query)
    return runQuery(query.build())
}

fun ContentResolver.hasMatchingId(uri: Uri): Boolean {
    // Non-content uris and uris with no id from parseContentId give false. The return inside the
    // lambdas exits the whole function because let and use are inline. A null cursor or a null
    // from orNullIfEmpty falls through to the elvis and also gives false. Example: if
    // parseContentId gives 42, the query selects _id where _id = 42 and the result is true only if
    // the first row's _id is 42.
    return if (uri.isContentUri) uri.parseContentId()?.let { contentId ->
        queryWith(uri) {
            selectBlock(SelectIdAction)
            whereColumn("_id") {
                equalTo(contentId)
            }
        }?.use { queried ->
            queried.orNullIfEmpty?.let { cursor ->
                cursor.moveToFirst()
                val index = cursor.getColumnIndexOrThrow("_id")
                val id = if (cursor.isNull(index)) null else cursor.getLong(index)
                return id != null && id == contentId
            }
        }
    } ?: false
    else false
}

fun ContentResolver.getImageInfo(uri: Uri): BitmapInfo? {
    val fileDescriptor = openFileDescriptor(uri, "r")
    fileDescriptor?.use { fileDescr ->
        val bitmapOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The size comes from a second descriptor opened by getFileLength, so it can be 0 even
        // though this one opened.
        val size = getFileLength(uri)
        BitmapFactory.decodeFileDescriptor(fileDescr.fileDescriptor, null, bitmapOpts)
        return BitmapInfo(bitmapOpts.outWidth, bitmapOpts.outHeight, bitmapOpts.outMimeType, size)
    } ?: return null
}

fun ContentResolver.copyUri(source: Uri, dest: Uri, inputBuffer: Int = DEFAULT_BUFFER_SIZE): Long {
    val outStream = openOutputStream(dest, "w")
    // Returns -1 when either stream cannot be opened, otherwise the byte count returned by copyTo.
    outStream?.use { output ->
        openInputStream(source)?.use { input ->
            val bufferedOutput = if (output is BufferedOutputStream) output else BufferedOutputStream(
                output,
                inputBuffer
            )
            return (if (input is BufferedInputStream) {
                input
            } else {
                BufferedInputStream(
                    input, DEFAULT_BUFFER_SIZE
                )
            }).copyTo(bufferedOutput, inputBuffer).also {
                // use closes only the raw output, not this wrapper, so without the flush any bytes
                // still buffered in the wrapper would be lost.
                bufferedOutput.flush()
            }
        } ?: return -1L
    } ?: return -1L

}

fun ContentResolver.getFileLength(uri: Uri): Long {
    // A null descriptor and any exception both give 0; the length itself can be
    // AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider reports none.
    return try {
        openAssetFileDescriptor(uri, "r")?.use { file ->
            file.length
        } ?: 0L
    } catch (e: Exception) {
        0L
    }
}
