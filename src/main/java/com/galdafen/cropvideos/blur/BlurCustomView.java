/*
 * Draws the outline of a movable, scalable, rotatable mask over whatever lies beneath the view,
 * and turns touch gestures into changes to a MaskData. Touches go to the inner GestureHandler. On
 * each down it snapshots the mask, then applies rotate, scale and pan deltas to that snapshot.
 * After every touch event the view redraws and, when hosted in BlurActivity, asks it to refresh
 * the filter. A BAND shape is drawn as a rotated stroked path; every other shape is a drawable
 * placed in the mask's square rect. The mask survives instance-state save and restore through
 * BlurSavedState.
 */
package com.galdafen.cropvideos.blur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.blur.data.ShapeType;

import gesture.TransformGestureDetector;
import blur.ShapeUtils;
import app.media5.DimensionUtils;

public class BlurCustomView extends View {

    private GestureHandler gestureHandler;
    private MaskData maskData = new MaskData();
    private ShapeType shapeType = ShapeType.SQUARE;
    /**
     * White 2dp stroke set up in init; onDraw uses it only for the band outline.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path bandPath = new Path();

    public BlurCustomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    // Builds a rotated rectangular band around the mask centre.
    private void buildBandPath(Path path, ShapeType shapeType) {
        path.reset();

        // The band reaches two borders either side of the centre horizontally, so using the longer
        // side keeps the band across the whole view at any rotation. Its unscaled height is the
        // shorter side times ShapeUtils.bandRatio.
        int border = Math.max(getWidth(), getHeight());
        int crestAmplitude = Math.min(getWidth(), getHeight());
        Rect requiredRect = maskData.getRequiredRect(getWidth(), getHeight(), border, Math.round(crestAmplitude * ShapeUtils.bandRatio));
        path.addRect(new RectF(requiredRect), Path.Direction.CW);
        // The rect's centre equals the mask centre in pixels, so the band turns about the point
        // the user dragged.
        Matrix m = new Matrix();
        m.setRotate(maskData.getRotation(), requiredRect.centerX(), requiredRect.centerY());
        path.transform(m);
    }

    /**
     * Called from the constructor, so gestureHandler exists before any touch can arrive.
     */
    public void init(AttributeSet attrs) {
        paint.setDither(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), 2.0F));

        gestureHandler = new GestureHandler(this);
    }

    /**
     * Resets both the live values and the gesture snapshot of the current mask; no redraw is
     * requested here.
     */
    public void reset() {
        if (maskData != null)
            maskData.reset();
    }

    public MaskData getMaskData() {
        return maskData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Looked up on every draw for the current shape; the BAND branch does not use it.
        Drawable drawable = ShapeUtils.getShapeDrawable(shapeType, getContext());

        // The save/restore pair undoes the clip and the canvas rotation so nothing drawn
        // afterwards inherits them.
        canvas.save();
        if (shapeType == ShapeType.BAND) {
            buildBandPath(bandPath, shapeType);
            // The band rect extends far past the view, so it is clipped to the view bounds.
            canvas.clipRect(new RectF(0, 0, getWidth(), getHeight()));
            canvas.drawPath(bandPath, paint);
        } else {

            // Square of side 2 × radius centred on the mask; the canvas is rotated about its
            // centre rather than the drawable itself.
            Rect requiredRect = maskData.getRequiredRect(getWidth(), getHeight());

            canvas.clipRect(new RectF(0, 0, getWidth(), getHeight()));

            canvas.rotate(maskData.getRotation(), requiredRect.centerX(), requiredRect.centerY());
            drawable.setBounds(requiredRect);
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState get the default handling.
        if (!(state instanceof BlurSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        BlurSavedState bss = (BlurSavedState) state;
        super.onRestoreInstanceState(bss.getSuperState());
        // Replaces the mask object; the inner GestureHandler reads the outer field, so later
        // gestures edit the restored mask.
        maskData = bss.maskData;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        BlurCustomView.BlurSavedState bss = new BlurCustomView.BlurSavedState(superState);
        // The same MaskData instance is stored; it is flattened only when BlurSavedState is
        // written to a parcel.
        bss.maskData = maskData;

        return bss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below keeps the rest of each gesture coming to this view.
        gestureHandler.onTouchEvent2(event);
        invalidate();
        // The mask moved: the preview's blur is rebuilt for it.
        if(getContext() instanceof BlurActivity) {
            ((BlurActivity) getContext()).refreshFilterIfReady();
        }

        return true;
    }

    /**
     * Only changes which outline onDraw renders; the mask geometry is kept.
     */
    public void setBlurType(ShapeType shapeType) {
        this.shapeType = shapeType;
        requestLayout();
        invalidate();
    }

    /**
     * The gesture handler reads this field, so gestures edit the new object from then on.
     */
    public void setMaskData(@NonNull MaskData maskData) {
        this.maskData = maskData;
        requestLayout();
    }

    class GestureHandler extends TransformGestureDetector {
        private final View view;

        GestureHandler(View view) {
            this.view = view;
        }

        @Override
        protected void onDown(MotionEvent e) {
            super.onDown(e);
            // MaskData applies later deltas to this snapshot, so repeated callbacks within one
            // gesture do not compound.
            maskData.saveInternalState();
        }

        @Override
        protected boolean onRotate(float degrees, MotionEvent e) {
            maskData.addRotation(degrees);
            return true;
        }

        @Override
        protected boolean onScale(float scaleDelta, MotionEvent e) {
            maskData.addScale(scaleDelta);
            return true;
        }

        @Override
        protected boolean onPan(float dx, float dy, MotionEvent e) {
            // Pixel deltas become fractions of the view size, e.g. 100px on a 1000px-wide view
            // moves the centre by 0.1.
            maskData.addTranslate(dx / view.getWidth(), dy / view.getHeight());
            return true;
        }
    }

    static class BlurSavedState extends BaseSavedState {
        public static final Parcelable.Creator<BlurCustomView.BlurSavedState> CREATOR = new Parcelable.Creator<BlurCustomView.BlurSavedState>() {
            @Override
            public BlurCustomView.BlurSavedState createFromParcel(Parcel in) {
                return new BlurCustomView.BlurSavedState(in);
            }

            @Override
            public BlurCustomView.BlurSavedState[] newArray(int size) {
                return new BlurCustomView.BlurSavedState[size];
            }
        };
        private MaskData maskData;

        public BlurSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(maskData, flags);
        }

        public BlurSavedState(Parcel source) {
            super(source);

            // The class loader is needed to unparcel the custom MaskData type.
            maskData = source.readParcelable(MaskData.class.getClassLoader());
        }
    }
}
