package app.androidext

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Shows the view, or hides it (GONE) when [visible] is false. */
fun View.show(visible: Boolean = true) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Hides the view; it takes no room (GONE). */
fun View.gone() {
    visibility = View.GONE
}

val View.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(context)

/** The same margin on all four sides, when the view's parent lays out with margins. */
fun View.applyMargins(margin: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(margin, margin, margin, margin)
    layoutParams = params
}
