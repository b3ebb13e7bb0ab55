/*
 * Returns 0 for equal sizes, -1 only when both sides are smaller, and 1 otherwise; for example,
 * 100x50 against 80x60 gives 1.
 */
package app.androidext

import android.util.Size

fun Size.compareArea(other: Size): Int = when {
    width == other.width && height == other.height -> 0
    width < other.width && height < other.height -> -1
    else -> 1
}
