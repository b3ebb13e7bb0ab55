/*
 * Converts a Size2 to android.util.Size by reading pixel dimensions, and adds a builder shortcut
 * that builds a RequestListener and passes it to addListener.
 */
package app.util.size

import android.util.Size
import app.callbacks.RequestListener
import config.Config
import viewsize.Dimension
import viewsize.Size2

/**
 * A non-Pixel dimension yields 0.
 */
fun Dimension.getDimensionValue(): Int =
    when (this) {
        is Dimension.Pixel -> pixels
        else -> 0
    }

inline fun Config.Builder.configure(
    action: RequestListener.Builder.() -> Unit
): Config.Builder = this.addListener(
    RequestListener.Builder().apply(action).build()
)

fun Size2.toSize(): android.util.Size {
    val width = otherWidth.getDimensionValue()
    val height = otherHeight.getDimensionValue()
    return Size(width, height)
}
