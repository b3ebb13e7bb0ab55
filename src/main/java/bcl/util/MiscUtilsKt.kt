/*
 * Helpers for class names, the current time, UUIDs, string fallbacks and reducing a width and
 * height by their common divisor.
 */
package bcl.util

import android.util.Size
import java.util.Date
import java.util.UUID

private val nilUuid: UUID by lazy { UUID.fromString("00000000-0000-0000-0000-000000000000") }

fun Any.className(): String {
    return this.javaClass.name
}

fun nowMillis(): Long = System.currentTimeMillis()

fun newUuid(): UUID {
    return UUID.randomUUID()
}

fun currentDate(): Date {
    return Date()
}

fun stringOrDefault(obj: Any?, value: String): String {
    val text = obj?.toString()
    return if (text.isNullOrBlank()) value
    else text
}

fun reduceSize(width: Int, height: Int): Size {
    // Euclid's algorithm: 1920 and 1080 give 120, so the result is 16 by 9.
    val gcd = gcd(width, height)
    return Size(width / gcd, height / gcd)
}

private fun gcd(a: Int, b: Int): Int {
    return if (b != 0) gcd(b, a % b) else a
}
