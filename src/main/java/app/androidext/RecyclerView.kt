/*
 * Extensions that tint a RecyclerView's over-scroll edges and scroll it smoothly to a position.
 * Each scroll helper hands the layout manager a LinearSmoothScroller that changes either where the
 * item ends up or how fast it gets there. Both helpers do nothing when no layout manager is set.
 */
package app.androidext

import android.util.DisplayMetrics
import android.view.View
import android.widget.EdgeEffect
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.galdafen.droid.picker.ui.data.theme.MediaTheme

/** Where scrollToPositionAligned puts the item. */
enum class ScrollAlignment { START, CENTER, END }

/** Over-scroll glows in the theme's primary colour. */
fun RecyclerView.applyTheme(theme: MediaTheme) {
    // A new EdgeEffect is made for each edge the RecyclerView asks for, and each one gets the
    // colour.
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect =
            EdgeEffect(view.context).apply { color = theme.primaryColor }
    }
}

/** Scrolls smoothly until the item at [destinationPosition] sits as [alignmentMode] says, moved by [additionalOffset] px. */
fun RecyclerView.scrollToPositionAligned(destinationPosition: Int, alignmentMode: ScrollAlignment, additionalOffset: Float = 0f) {
    val manager = layoutManager ?: return
    val scroller = object : LinearSmoothScroller(context) {
        // This returns the pixels the view must move. snapPreference is ignored, so the chosen
        // alignment alone decides where the item stops.
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            val dt = when (alignmentMode) {
                ScrollAlignment.START -> boxStart - viewStart
                // For a box of 0..1000 and a view at 100..300, the move is 500 − 200 = 300 px.
                ScrollAlignment.CENTER -> (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
                ScrollAlignment.END -> boxEnd - viewEnd
            }
            // The offset is truncated, so 2.7f adds 2 px.
            return dt + additionalOffset.toInt()
        }
    }
    // The target has to be set before the scroll starts.
    scroller.targetPosition = destinationPosition
    manager.startSmoothScroll(scroller)
}

/** Scrolls smoothly to [position] at the given speed (ms per inch). */
fun RecyclerView.smoothScrollToPositionCompat(position: Int, millisecondsPerInch: Float) {
    val manager = layoutManager ?: return
    val scroller = object : LinearSmoothScroller(context) {
        // This gives milliseconds per pixel. At 100 ms per inch and 400 dpi, that is 0.25 ms per
        // pixel.
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
            millisecondsPerInch / displayMetrics.densityDpi
    }
    scroller.targetPosition = position
    manager.startSmoothScroll(scroller)
}
