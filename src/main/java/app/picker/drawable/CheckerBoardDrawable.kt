package app.picker.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Light and dark grey squares, the usual background that shows where an image is transparent.
 */
class CheckerBoardDrawable private constructor(
    private val squareSize: Int,
    private val lightColor: Int,
    private val darkColor: Int
) : Drawable() {

    private val paint = Paint()

    override fun draw(canvas: Canvas) {
        val area = bounds
        var row = 0
        var top = area.top
        while (top < area.bottom) {
            var column = 0
            var left = area.left
            while (left < area.right) {
                paint.color = if ((row + column) % 2 == 0) lightColor else darkColor
                canvas.drawRect(left.toFloat(), top.toFloat(), (left + squareSize).toFloat(), (top + squareSize).toFloat(), paint)
                left += squareSize
                column++
            }
            top += squareSize
            row++
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    class Builder {
        fun build(): CheckerBoardDrawable = CheckerBoardDrawable(16, Color.rgb(0xEE, 0xEE, 0xEE), Color.rgb(0xBB, 0xBB, 0xBB))
    }
}
