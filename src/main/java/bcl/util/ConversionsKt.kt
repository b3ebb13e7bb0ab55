package bcl.util

import java.util.Date
import java.util.UUID

fun Long.toDate(): Date {
    return Date(this)
}

fun Number.toUuid(): UUID {
    // Hashes the decimal text, so 1 and 1L give the same UUID but 1.0 does not.
    return toString().toByteArray(Charsets.UTF_8).let(UUID::nameUUIDFromBytes)
}

/**
 * SQLite has no boolean type: true is stored as 1, false as 0.
 */
fun Boolean.encode(): Int = if (this) 1 else 0
