/*
 * Button that shows only an icon and sizes itself as a square of at least 48dp, drawn as a circle.
 * The init block removes the text gap and insets and sets the minimum size. onMeasure turns every
 * spec into an EXACTLY spec no smaller than icon plus padding. It then measures both sides with
 * the same spec, and onSizeChanged rounds the corners to half the width.
 */
package com.galdafen.droid.common.widget.button

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import com.google.android.material.R
import com.google.android.material.button.MaterialButton

/**
 * The only constructor needs an AttributeSet, so the button is built from inflated layouts.
 */
class IconButton constructor(
    context: Context,
    attrs: AttributeSet
) : MaterialButton(context, attrs, R.attr.borderlessButtonStyle) {
    
    /**
     * 48dp converted to pixels once, truncated by toInt.
     */
    private val minimumSizeLazy: Lazy<Int> = lazy {
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            48f,
            context.resources.displayMetrics
        ).toInt()
    }
    private val minimumSize: Int by minimumSizeLazy
    
    init {
        iconPadding = 0
        
        // Zero insets let the background fill the measured square, so the circle matches the
        // bounds.
        insetTop = 0
        insetBottom = 0
        
        // These minimums are the floor onMeasure applies to the desired size.
        minWidth = minimumSize
        minHeight = minWidth
        
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, padding 12+12 with a 24px icon wants 48px.
        var desiredWidth = paddingStart + paddingEnd + iconSize
        var desiredHeight = paddingTop + paddingBottom + iconSize
        
        if (desiredWidth < minWidth)
            desiredWidth = minWidth
        if (desiredHeight < minHeight)
            desiredHeight = minHeight
        
        var newWidthMeasureSpec = widthMeasureSpec
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        when (widthMode) {
            // AT_MOST 200 with desired 48 gives EXACTLY 48; AT_MOST 40 gives EXACTLY 40, because
            // the parent's limit wins. An EXACTLY spec passes through unchanged.
            MeasureSpec.AT_MOST -> {
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(desiredWidth),
                    MeasureSpec.EXACTLY
                )
            }
            MeasureSpec.UNSPECIFIED -> {
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    desiredWidth,
                    MeasureSpec.EXACTLY
                )
            }
        }
        
        var newHeightMeasureSpec = heightMeasureSpec
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        when (heightMode) {
            MeasureSpec.AT_MOST -> {
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(heightMeasureSpec).coerceAtMost(desiredHeight),
                    MeasureSpec.EXACTLY
                )
            }
            MeasureSpec.UNSPECIFIED -> {
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    desiredHeight,
                    MeasureSpec.EXACTLY
                )
            }
        }
        
        // Measure as a square using the larger spec
        val size = maxOf(newWidthMeasureSpec, newHeightMeasureSpec)
        // Every branch leaves an EXACTLY spec, so both specs share mode bits and maxOf picks the
        // larger size.
        super.onMeasure(size, size)
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // On a square view, half the width turns the corners into a circle, e.g. 48px gives a
        // radius of 24.
        cornerRadius = w / 2
    }
}
