// Stand-in for com.timqi.sectorprogressview.ColorfulRingProgressView (the sector progress view
// library, not served by Maven Central): a ring filled clockwise to the percent set.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a single fixed-colour arc from twelve o'clock, with a stroke one eighth of the smaller
 * side, and ignores attrs, which the library reads for its colours and stroke.
 */
public class ColorfulRingProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        canvas.drawArc(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, -90, percent * 3.6f, false, paint);
    }
}
