/*
 * Turns a stream of MotionEvents into scale, rotation and pan values that subclasses receive
 * through the abstract callbacks. onTouchEvent2 is the single entry point: it updates the active
 * pointer count, then on each ACTION_MOVE computes the focus (the mean pointer position) and feeds
 * it to the scale, rotate and pan handlers, each gated by its can* hook. Pointer down and up
 * events reset the reference state through beginGesture, so values stay continuous when fingers
 * are added or lifted. Accumulated values are stored only when the matching callback returns true.
 */
package gesture

import android.graphics.PointF
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

abstract class TransformGestureDetector {
    companion object {
        /**
         * Largest straight-line distance, in event coordinates, that pointer 0 may be from its
         * down point and still count as a tap; going beyond it starts the gesture.
         */
        private const val MIN_MOVE_DISTANCE = 10f
    }

    /**
     * Receives the cumulative scale since ACTION_DOWN, not a per-step ratio; returning true makes
     * it the base for the next step.
     */
    protected abstract fun onScale(scaleFactor: Float, event: MotionEvent): Boolean

    protected abstract fun onRotate(rotationDegrees: Float, event: MotionEvent): Boolean

    protected abstract fun onPan(newX: Float, newY: Float, event: MotionEvent): Boolean
    open fun canScale(): Boolean {
        return true
    }

    open fun canRotate(): Boolean {
        return true
    }

    open fun canPan(): Boolean {
        return true
    }

    /**
     * Allows panning with a single pointer; with two or more pointers handlePan pans regardless of
     * this, as long as canPan is true.
     */
    open fun canMove(): Boolean {
        return true
    }

    protected open fun onTap(event: MotionEvent): Boolean {
        return false
    }

    protected open fun onPointerUp(event: MotionEvent) {}

    protected open fun onPointerDown(event: MotionEvent) {}

    protected open fun onUp(event: MotionEvent) {}

    protected open fun onDown(event: MotionEvent) {}

    protected open fun onMove(event: MotionEvent) {}

    protected open fun onFocusChanged(
        focusX: Float, focusY: Float
    ) {
    }

    private val pointers = HashMap<Int, PointF>()
    private var activePointers = 0
    private var moveDistance = 0f
    private var gestureStarted = false
    private val downPoint = PointF()

    // Focus position, or focus of the gesture
    private val focusPoint = PointF()

    // Span of the pointers around the focus at the previous step
    private var previousSpan = 1f
    private var lastFocusX = 0f
    private var lastFocusY = 0f

    // Accumulated translation
    private var translateX = 0f
    private var translateY = 0f

    // Scale factor
    private var scaleFactor = 1f

    // Accumulated rotation, in degrees.
    private var rotation = 0f
    /**
     * Rotation saved at the last pointer change and added to the angle measured since then, so
     * rotation continues instead of jumping back to zero.
     */
    private var baseRotation = 0f


    /**
     * Runs first in onTouchEvent2, so ACTION_POINTER_DOWN already counts the new pointer and
     * ACTION_POINTER_UP already excludes the lifting one.
     */
    private fun updatePointerCount(event: MotionEvent): Int {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointers = 1
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                activePointers = 0
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                activePointers += 1
            }

            MotionEvent.ACTION_POINTER_UP -> {
                activePointers -= 1
            }
        }
        return activePointers
    }

    /**
     * Leaves out the pointer lifting on ACTION_POINTER_UP, so the focus reflects only the pointers
     * that stay down; the result is written into the shared focusPoint.
     */
    private fun computeFocus(event: MotionEvent): PointF {
        val skipIndex =
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        val count = event.pointerCount
        var div = 0
        for (i in 0 until count) {
            if (skipIndex == i) continue
            sumX += event.getX(i)
            sumY += event.getY(i)
            div++
        }
        focusPoint.x = sumX / div
        focusPoint.y = sumY / div
        return focusPoint
    }

    /**
     * Mean horizontal plus mean vertical distance from the focus: pointers at (0,0) and (100,0)
     * have focus (50,0) and span 50. With fewer than two pointers it returns previousSpan, so the
     * scale ratio is 1.
     */
    private fun computeSpan(event: MotionEvent, focus: PointF): Float {
        val skipIndex =
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var spanX = 0f
        var spanY = 0f
        val count = event.pointerCount
        var div = 0
        for (i in 0 until count) {
            if (skipIndex == i) continue
            spanX += abs(focus.x - event.getX(i))
            spanY += abs(focus.y - event.getY(i))
            div++
        }
        return if (div > 1) spanX / div + spanY / div else previousSpan
    }

    /**
     * Compares the line through pointers 0 and 1 with the positions beginGesture saved for the
     * same IDs. If pointer 0 moves from (100,0) to (100,100) around pointer 1 at (0,0), the angle
     * goes from 0 to π/4, giving 45 degrees plus baseRotation.
     */
    private fun handleRotate(event: MotionEvent) {
        if (activePointers < 2) return

        val originalP1 = pointers[event.getPointerId(0)] ?: return
        val originalP2 = pointers[event.getPointerId(1)] ?: return

        val newP1X = event.getX(0)
        val newP1Y = event.getY(0)
        val newP2X = event.getX(1)
        val newP2Y = event.getY(1)
        // Angle change between the first two pointers, converted from radians to degrees
        val rotationDegrees =
            -((atan2((originalP1.y - originalP2.y).toDouble(), (originalP1.x - originalP2.x).toDouble()).toFloat() - atan2(
                (newP1Y - newP2Y).toDouble(),
                (newP1X - newP2X).toDouble()
            ).toFloat()) * 57.295776f) + baseRotation

        if (onRotate(rotationDegrees, event)) {
            rotation = rotationDegrees
        }
    }

    /**
     * Multiplies the running factor by the span ratio between steps, so a span going from 50 to
     * 100 doubles it. previousSpan advances even when onScale rejects the value.
     */
    private fun handleScale(event: MotionEvent, focus: PointF) {
        if (activePointers < 2) return

        val span = computeSpan(event, focus)
        val newScaleFactor = scaleFactor * (span / previousSpan)

        previousSpan = span
        if (onScale(newScaleFactor, event)) {
            scaleFactor = newScaleFactor
        }
    }

    private fun handlePan(event: MotionEvent, focus: PointF) {
        if (canMove() || activePointers > 1) {
            val newX = translateX + (focus.x - lastFocusX)
            val newY = translateY + (focus.y - lastFocusY)
            if (onPan(newX, newY, event)) {
                translateX = newX
                translateY = newY
            }
        }
    }

    /**
     * Resets the last focus, the span and the saved pointer positions, so the next move causes no
     * jump in pan, scale or rotation; the accumulated values are kept.
     */
    private fun beginGesture(event: MotionEvent) {
        val focus = computeFocus(event)
        lastFocusX = focus.x
        lastFocusY = focus.y
        previousSpan = computeSpan(event, focus)
        onFocusChanged(focus.x, focus.y)
        pointers.clear()
        val count = event.pointerCount
        for (i in 0 until count) {
            pointers[event.getPointerId(i)] = PointF(event.getX(i), event.getY(i))
        }
    }

    fun onTouchEvent2(event: MotionEvent) {
        updatePointerCount(event)
        // A second pointer starts the gesture before the when below runs, so the
        // ACTION_POINTER_DOWN branch already sees gestureStarted and resets the reference state.
        if (activePointers > 1) {
            gestureStarted = true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDown(event)
                moveDistance = 0f
                gestureStarted = false
                downPoint.x = event.getX(0)
                downPoint.y = event.getY(0)
                beginGesture(event)
                scaleFactor = 1f
                rotation = 0f
                baseRotation = 0f
                translateX = 0f
                translateY = 0f
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!gestureStarted && event.actionMasked == MotionEvent.ACTION_UP) {
                    // moveDistance is from the last move, so a last move 6 across and 8 down from
                    // the down point gives 10 and still counts as a tap.
                    if (moveDistance <= MIN_MOVE_DISTANCE) {
                        onTap(event)
                    }
                }

                onUp(event)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                onPointerDown(event)
                if (gestureStarted) {
                    baseRotation = rotation
                    beginGesture(event)
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                if (gestureStarted) {
                    baseRotation = rotation
                    beginGesture(event)
                }
                onPointerUp(event)
            }

            MotionEvent.ACTION_MOVE -> {
                onMove(event)

                val dpX = downPoint.x
                val dpY = downPoint.y
                val currentPoint = PointF(event.getX(0), event.getY(0))
                val x = abs(dpX - currentPoint.x)
                val y = abs(dpY - currentPoint.y)
                moveDistance = sqrt((x * x) + (y * y))

                if (!gestureStarted) {
                    if (moveDistance > MIN_MOVE_DISTANCE) {
                        gestureStarted = true
                    }
                }

                if (gestureStarted) {
                    val focus = computeFocus(event)
                    if (canScale()) {
                        handleScale(event, focus)
                    }
                    if (canRotate()) {
                        handleRotate(event)
                    }
                    if (canPan()) {
                        handlePan(event, focus)
                    }
                    // Advanced even when onPan rejects the value, so the next pan delta is
                    // measured from this focus.
                    lastFocusX = focus.x
                    lastFocusY = focus.y
                }

            }
        }
    }

}
