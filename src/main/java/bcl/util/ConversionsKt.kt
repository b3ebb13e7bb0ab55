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
