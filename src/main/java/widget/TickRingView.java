/*
 * A custom View that draws a rounded background, a ring of tickCount lines whose colors run
 * through a gradient, and an optional text label. setup computes every size, line and color once
 * in the constructor; onDraw only paints them, shifting which color each tick gets by offset.
 * setOffset stores the offset and posts a message to a Handler bound to the thread that built the
 * view, which then calls invalidate.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.visualizer.CircleLayoutCalculator;
import app.visualizer.Line;

import java.lang.ref.WeakReference;
import java.util.List;

public final class TickRingView extends View {
    private RectF bounds;
    private int tickCount;
    private Paint backgroundPaint;
    private Paint tickPaint;
    private float cornerRadius;
    /**
     * Lines from CircleLayoutCalculator; onDraw reads the first tickCount of them.
     */
    private List ticks;
    /**
     * Without a shown label this is the full width of the view.
     */
    private int radius;
    private int[] tickColors;
    private int offset;
    private Paint textPaint;
    private boolean showLabel;
    private int labelHeight;
    private int labelWidth;
    private String label;
    private int padding;
    /**
     * Width used to center the label: radius plus label height and padding when the label is
     * shown, otherwise radius.
     */
    private int diameter;
    private Handler handler;

    public TickRingView(Context context, int radius, int backgroundColor, float backgroundAlpha, float cornerRadius,  int tickWidth, int tickCount, float alpha, float startRatio, float endRatio, int tickStartColor, int tickEndColor, String label, float textSize, int textColor, float textAlpha, int padding, boolean showLabel) {
        super(context);
        // Created in the constructor, so its messages are handled on the thread that builds the
        // view.
        this.handler =  new InvalidateHandler(this);
        this.padding = padding;
        this.setup(radius, backgroundColor, backgroundAlpha, cornerRadius, tickWidth, tickCount, alpha, startRatio, endRatio, tickStartColor, tickEndColor, label, textSize, textColor, textAlpha, showLabel);
    }

    private void setup(int radius, int backgroundColor, float backgroundAlpha, float cornerRadius, int tickWidth, int tickCount, float alpha, float startRatio, float endRatio, int tickStartColor, int tickEndColor, String label, float textSize, int textColor, float textAlpha, boolean showLabel) {
        this.showLabel = showLabel && label != null && label.length() != 0;
        this.radius = radius;
        this.tickCount = tickCount;
        this.cornerRadius = cornerRadius;
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias( true);
        this.backgroundPaint.setColor(backgroundColor);
        // Alpha fractions become 0 to 255 by truncation: 0.5 gives 127.
        this.backgroundPaint.setAlpha((int)((float)255 * backgroundAlpha));
        this.tickPaint = new Paint();
        this.tickPaint.setAntiAlias( true);
        this.tickPaint.setStrokeWidth( (float)tickWidth);
        this.tickPaint.setStrokeCap( Paint.Cap.ROUND);
        if (label != null && label.length() != 0) {
            this.label = label;
            this.textPaint = new Paint();
            this.textPaint.setAntiAlias( true);
            this.textPaint.setColor( textColor);
            this.textPaint.setAlpha((int)((float)255 * textAlpha));
            this.textPaint.setTextSize( textSize);
            Rect bounds = new Rect();
            this.textPaint.getTextBounds(this.label, 0, this.label.length(), bounds);
            this.labelHeight = bounds.bottom - bounds.top;
            this.labelWidth = bounds.right - bounds.left;
        } else {
            // Without a label the padding is dropped and labelHeight stays 0, so the view is
            // radius by radius.
            this.padding = 0;
        }

        // showLabel grows both sides by label height and padding; when a label is given but not
        // shown, only the height grows.
        if (this.showLabel) {
            this.bounds = new RectF(0.0f, (float)0, (float)(this.radius + this.labelHeight + this.padding), (float)(this.radius + this.labelHeight + this.padding));
            this.diameter = this.radius + this.labelHeight + this.padding;
        } else {
            this.bounds = new RectF((float)0, (float)0, (float)(this.radius), (float)(this.radius + this.labelHeight + this.padding));
            this.diameter = this.radius;
        }

        CircleLayoutCalculator calculator = new CircleLayoutCalculator( this.tickCount);
        // The ratios are scaled by radius and truncated: radius 200 with ratios 0.5 and 0.9 passes
        // 100 and 180.
        this.ticks = calculator.createSpokes(this.radius, (int)((float)this.radius * startRatio), (int)((float)this.radius * endRatio), tickCount, this.diameter);
        // onDraw indexes this array modulo tickCount, so it must hold tickCount colors; alpha 0.8
        // is passed as 204.
        this.tickColors = calculator.interpolateColors(tickStartColor, tickEndColor, tickCount, (int)((float)255 * alpha));
    }

    public void setOffset(int newOffset) {
        this.offset = newOffset;
        // Only a redraw request is queued here; the new offset is read in the next onDraw.
        this.handler.sendEmptyMessage(0);
    }

    protected void onDraw(Canvas canvas) {
        RectF bounds = this.bounds;
        float cornerRadius = this.cornerRadius;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, this.backgroundPaint);

        for(int index = 0; index < this.tickCount; ++index) {
            Line line = (Line)this.ticks.get(index);
            // The color index wraps. With offset 3 and 12 ticks, tick 10 uses color 1. A negative
            // offset wraps the same way, backwards.
            this.tickPaint.setColor(this.tickColors[((this.offset + index) % this.tickCount + this.tickCount) % this.tickCount]);
            canvas.drawLine(line.getX1(), line.getY1(), line.getX2(), line.getY2(), this.tickPaint);
        }

        // The label is drawn whenever one was given, even when showLabel is false; showLabel only
        // changes the size.
        if (this.label != null) {
            // x centers the text with integer math: diameter 240 and labelWidth 61 give 120 - 30 =
            // 90; y = radius is the text baseline.
            canvas.drawText( this.label, (float)(this.diameter / 2 - this.labelWidth / 2), (float)this.radius, this.textPaint);
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size always matches the bounds computed in setup.
        if (this.showLabel) {
            this.setMeasuredDimension(this.radius + this.labelHeight + this.padding, this.radius + this.labelHeight + this.padding);
        } else {
            this.setMeasuredDimension(this.radius, this.radius + this.labelHeight + this.padding);
        }

    }

    private static class InvalidateHandler extends Handler {
        WeakReference viewRef;
        public InvalidateHandler(TickRingView view) {
            // A weak reference lets a queued message skip a view that has already been collected.
            this.viewRef = new WeakReference(view);
        }
        public void handleMessage( Message msg) {
            View view = (View)this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }

        }
    }
}
