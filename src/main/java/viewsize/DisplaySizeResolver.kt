/*
 * Resolves a square size whose two sides both equal the display's longer pixel edge. For example,
 * a 1080x2400 display gives 2400x2400. Two resolvers are equal when they wrap the same Context.
 */
package viewsize

import android.content.Context

/** Resolves the size of the current display. */
class DisplaySizeResolver(private val context: Context) : SizeResolver {

    override suspend fun resolve(): Size2 {
        val displayMetrics = context.resources.displayMetrics
        val longerSize =
            Dimension.pixels(displayMetrics.widthPixels.coerceAtLeast(displayMetrics.heightPixels))
        return Size2(longerSize, longerSize)
    }

    override fun equals(other: Any?) = this === other || other is DisplaySizeResolver && context == other.context

    override fun hashCode() = context.hashCode()
}
