/*
 * String helpers for capitalising, blank and empty checks, colour parsing and UUID conversion.
 */
package bcl.util

import android.graphics.Color
import java.util.Locale
import java.util.UUID

fun String.capitalizeFirst(): String {
    if (length > 0) {
        return buildString {
            val first = this@capitalizeFirst[0]
            // Only a lowercase first character changes, using titlecase in the default locale.
            append(if (first.isLowerCase()) first.titlecase(Locale.getDefault()) else first.toString())
            append(this@capitalizeFirst.substring(1))
        }
    }
    return this
}

fun String.toTitleCase(): String =
    split(" ").joinToString(" ") { it.capitalizeFirst() }

infix fun CharSequence?.orIfBlank(value: CharSequence): CharSequence {
    return if (this.isNullOrBlank()) value else this
}

fun String.toColorInt(): Int = Color.parseColor(this)

fun String.toUuid(): UUID = UUID.fromString(this)

/**
 * Hashes the same UTF-8 bytes as Number.toUuid, so 42 and "42" give the same UUID.
 */
fun String.toNameUuid(): UUID = this.toByteArray(Charsets.UTF_8).let(UUID::nameUUIDFromBytes)

fun <T : CharSequence> T.nullIfBlank(): T? {
    return if (isBlank()) null
    else this
}

fun <T : CharSequence> T.nullIfEmpty(): T? {
    return if (isEmpty()) null
    else this
}
