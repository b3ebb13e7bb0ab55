/*
 * A cursor with a count of zero or less counts as empty, and orNullIfEmpty turns such a cursor
 * into null.
 */
package app.androidext

import android.database.Cursor

val Cursor.isEmpty: Boolean
    get() = count <= 0

val Cursor.isNotEmpty: Boolean
    get() = !isEmpty

val Cursor.orNullIfEmpty: Cursor?
    get() = if (isNotEmpty) this else null
