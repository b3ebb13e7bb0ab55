package viewsize

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface ViewSizeResolver : SizeResolver {

  val view: View

  /** Subtract the view's padding from its layout params when calculating the size. */
  fun shouldSubtractPadding(): Boolean

  override suspend fun resolve() = awaitSize()

  private fun removeOnPreDrawListener(observer: ViewTreeObserver, listener: ViewTreeObserver.OnPreDrawListener) {
    // A dead observer cannot be modified, so the listener is removed from the view's current
    // observer instead.
    if (observer.isAlive) {
      observer.removeOnPreDrawListener(listener)
    } else {
      view.viewTreeObserver.removeOnPreDrawListener(listener)
    }
  }

  private fun calculateDimension(layoutSize: Int, viewSize: Int, padding: Int): Dimension? {
    // If the layout size is wrap content, use the original dimension.
    if (layoutSize == ViewGroup.LayoutParams.WRAP_CONTENT) return Dimension.Original

    // The initial size of the view takes into account any padding specified in xml.
    // Subtract it from the size if requested.
    val dstSize = viewSize - padding

    // Layout params win over the measured size: 300 minus 20 padding gives 280 even before layout.
    // MATCH_PARENT is negative, so it falls through to the measured size.
    val paramSize = layoutSize - padding
    return when {
      paramSize > 0 -> Dimension.pixels(paramSize)
      // Null when neither value is positive, which makes the caller wait for a pre-draw pass.
      dstSize > 0 -> Dimension.pixels(dstSize)
      else -> null // View not measured yet
    }
  }

  /** Calculates the height from the view's layout params. */
  private fun getHeight(): Dimension? {
    val layoutParams = view.layoutParams
    // Missing layout params count as MATCH_PARENT, so only the measured height can produce a size.
    return calculateDimension(
        layoutParams?.height ?: ViewGroup.LayoutParams.MATCH_PARENT,
        view.height,
        if (shouldSubtractPadding()) view.paddingTop + view.paddingBottom else 0
    )
  }

  /** Calculates the view's size from the view's layout params. */
  private fun getSize(): Size2? {
    val width = getWidth() ?: return null
    // Both dimensions must resolve; one missing side yields null for the whole size.
    val height = getHeight() ?: return null
    return Size2(width, height)
  }

  /** Calculates the width from the view's layout params. */
  private fun getWidth(): Dimension? {
    val layoutParams = view.layoutParams
    return calculateDimension(
        layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT,
        view.width,
        if (shouldSubtractPadding()) view.paddingLeft + view.paddingRight else 0
    )
  }

  /** Suspends until the size of the view is calculated. */
  private suspend fun awaitSize(): Size2 {
    // Fast path: the view is already laid out.
    getSize()?.let { return it }

    // Slow path: wait for the view to be laid out.
    return suspendCancellableCoroutine { continuation ->
      val viewTreeObserver = view.viewTreeObserver

      val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {

        // Stops a second resume if onPreDraw fires again before the listener removal takes effect.
        private var resumed = false

        override fun onPreDraw(): Boolean {
          val size = getSize()

          if (size != null) {
            removeOnPreDrawListener(viewTreeObserver, this)

            if (!resumed) {
              resumed = true
              continuation.resume(size)
            }
          }

          // Allow onPreDraw() to complete normally.
          return true
        }
      }

      viewTreeObserver.addOnPreDrawListener(preDrawListener)

      // Cancelling the wait detaches the listener, so it is never called after the coroutine ends.
      continuation.invokeOnCancellation { removeOnPreDrawListener(viewTreeObserver, preDrawListener) }
    }
  }
}
