/*
 * Adapts a given View to ViewSizeResolver, with a constructor flag that chooses whether padding is
 * subtracted. Equality and the hash code use the view and that flag together.
 */
package viewsize

import android.view.View

class ViewWrapperSizeResolver(
    override val view: View,
    private val subtractPadding: Boolean
) : ViewSizeResolver {

    override fun shouldSubtractPadding(): Boolean {
        return subtractPadding
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is ViewWrapperSizeResolver && view == other.view && shouldSubtractPadding() == other.shouldSubtractPadding() -> true
            else -> false
        }
    }

    override fun hashCode(): Int {
        return 31 * view.hashCode() + subtractPadding.hashCode()
    }
}
