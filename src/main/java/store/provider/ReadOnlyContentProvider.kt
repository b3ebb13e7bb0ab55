/*
 * Base provider whose query, insert, update, delete and getType all throw IllegalStateException
 * through error("Not allowed."). A subclass must override each operation it serves and still
 * implement onCreate.
 */
package store.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

abstract class ReadOnlyContentProvider : ContentProvider() {

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String?>?
    ): Int = error("Not allowed.")

    override fun getType(uri: Uri): String? = error("Not allowed.")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = error("Not allowed.")

    /**
     * Reads are refused too unless a subclass overrides query.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String?>?,
        selection: String?,
        selectionArgs: Array<out String?>?,
        sortOrder: String?
    ): Cursor? = error("Not allowed.")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String?>?
    ): Int = error("Not allowed.")
}
