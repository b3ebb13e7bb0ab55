/*
 * Holds a width and a height as Dimension values, with equality by value. ORIGINAL pairs two
 * Dimension.Original values, and otherWidth and otherHeight just return width and height.
 */
package viewsize

/**
 * A width and a height, each given as a [Dimension].
 */
class Size2(
    val width: Dimension,
    val height: Dimension
) {
    companion object {
        @JvmField
        val ORIGINAL = Size2(Dimension.Original, Dimension.Original)
    }

    val otherWidth: Dimension
        get() = width
    val otherHeight: Dimension
        get() = height

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size2) return false

        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    /**
     * Combines both fields using the multiplier 31, so sizes that are equal under equals also have
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }
}
