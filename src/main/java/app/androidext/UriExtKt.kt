/*
 * Uri checks by equality with Uri.EMPTY or by scheme, and two conversions that return null instead
 * of an empty Uri or an unreadable id.
 */
package app.androidext

import android.content.ContentUris
import android.net.Uri

val Uri.isEmptyUri get() = this == Uri.EMPTY

val Uri.isContentUri get() = scheme == "content"

/**
 * A prefix match, so both http and https count.
 */
val Uri.isHttpUri get() = scheme?.startsWith("http") == true

fun Uri.nullIfEmpty(): Uri? {
    return if (isEmptyUri) {
        null
    } else {
        this
    }
}

fun Uri.parseContentId(): Long? {
    return if (isContentUri) {
        try {
            ContentUris.parseId(this)
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
}
