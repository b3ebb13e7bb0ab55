package com.galdafen.cropvideos.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.edmodo.cropper.util.ImageViewUtil;

/**
 * The served cropper's CropImageView, telling a listener when the user has moved or resized the
 * crop box.
 */
public class CropImageView extends com.edmodo.cropper.CropImageView {

    public interface CropViewSizeChanged {
        /**
         * x, y and rect are the crop box in image pixels; scale is image pixels per view pixel;
         * size reads "WxH".
         */
        void onChanged(float x, float y, RectF rect, float scale, String size);
    }

    private CropViewSizeChanged listener;
    private int imageWidth = 1, imageHeight = 1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    public void setCropViewSizeChanged(CropViewSizeChanged listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (listener != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            RectF rect = getActualCropRect();
            Rect shown = ImageViewUtil.getBitmapRectCenterInside(imageWidth, imageHeight, getWidth(), getHeight());
            float scale = shown.width() == 0 ? 1 : imageWidth / (float) shown.width();
            listener.onChanged(rect.left, rect.top, rect, scale, Math.round(rect.width()) + "x" + Math.round(rect.height()));
        }
        return handled;
    }
}
