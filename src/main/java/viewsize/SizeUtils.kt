/*
 * Builds Size2 values in pixels and checks, by value equality, whether a size equals
 * Size2.ORIGINAL.
 */
package viewsize

object SizeUtils {

    fun sizeOf(width: Int, height: Int): Size2 {
        return Size2(Dimension.pixels(width), Dimension.pixels(height))
    }

    fun isOriginal(size: Size2): Boolean {
        return size == Size2.ORIGINAL
    }
}
