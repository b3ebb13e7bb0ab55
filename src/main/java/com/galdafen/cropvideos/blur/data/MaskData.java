/*
 * Holds a mask's centre as fractions of the view, its rotation in degrees and its scale, plus
 * underscore copies taken at gesture start. saveInternalState copies the live values to those
 * copies. addRotation, addScale and addTranslate then set live values from the copies plus a
 * delta. Both getRequiredRect overloads turn the normalized state into pixel rects for a given
 * view size. Only live values are parcelled.
 */
package com.galdafen.cropvideos.blur.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

public class MaskData implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Centre as a fraction of width and height; addTranslate keeps it within 0..1.
     */
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float _centerX = 0.5f;
    private float _centerY = 0.5f;

    private float rotation = 0f;
    private float _rotation = 0f;

    private float scale = 0.7f;
    private float _scale = 0.7f;

    /**
     * Example: snapshot 30, degrees 15 gives 45; a second call with 20 gives 50, not 65.
     */
    public void addRotation(float degrees) {
        rotation = _rotation + degrees;
    }

    /**
     * Multiplies the snapshot scale. A result outside the open range 0.15 to 11 is ignored rather
     * than clamped, e.g. 0.7 × 20 = 14 leaves scale unchanged.
     */
    public void addScale(float scale) {
        float _scale = this._scale * scale;
        if ((_scale > 0.15f) && (_scale < 11)) {
            this.scale = _scale;
        }
    }

    public void addTranslate(@FloatRange(from = -1.0, to = 1.0) float dx, @FloatRange(from = -1.0, to = 1.0) float dy) {
        centerX = _centerX + dx;
        centerY = _centerY + dy;
        // Clamped, e.g. snapshot 0.9 plus 0.3 gives 1.2, which becomes 1.
        if (centerX < 0) {
            centerX = 0;
        } else if (centerX > 1) {
            centerX = 1;
        }
        if (centerY < 0) {
            centerY = 0;
        } else if (centerY > 1) {
            centerY = 1;
        }
    }

    /**
     * Copies only the live values; the copy's snapshot fields keep their defaults.
     */
    public MaskData copy() {
        MaskData backup = new MaskData();
        backup.scale = this.scale;
        backup.rotation = this.rotation;
        backup.centerX = this.centerX;
        backup.centerY = this.centerY;
        return backup;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    // Band rectangle: twice the border to each side horizontally, scaled half crest amplitude vertically.
    public Rect getRequiredRect(int maxWidth, int maxHeight, int border, int crestAmplitude) {
        Rect rect = new Rect();
        float left = centerX;
        float top = centerY;
        // Example: view 1000×600, centre 0.5, border 1000, crestAmplitude 300, scale 0.7 gives
        // left −1500, right 2500, top 300 − 105 = 195, bottom 405.
        rect.left = Math.round(left * maxWidth) - (border << 1);
        rect.top = Math.round(top * maxHeight) - Math.round(crestAmplitude / 2f * getScale());
        rect.right = Math.round(left * maxWidth) + (border << 1);
        rect.bottom = Math.round(top * maxHeight) + Math.round(crestAmplitude / 2f * getScale());
        return rect;
    }


    public Rect getRequiredRect(int maxWidth, int maxHeight) {
        Rect rect = new Rect();
        // Radius is half the shorter side times scale, truncated. Example: 1000×600 at scale 0.7
        // gives radius 210 and rect 290,90 to 710,510.
        int mask_radius = Math.min(maxWidth, maxHeight) / 2;
        int radius = (int) (mask_radius * getScale());

        rect.left = Math.round(centerX * maxWidth) - radius;
        rect.top = Math.round(centerY * maxHeight) - radius;
        rect.right = Math.round(centerX * maxWidth) + radius;
        rect.bottom = Math.round(centerY * maxHeight) + radius;
        return rect;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns a fresh array each call, so changing it does not move the mask.
     */
    public float[] getTranslation() {
        return new float[]{centerX, centerY};
    }

    public MaskData() {
    }

    public void reset(){
        centerX = 0.5f;
        centerY = 0.5f;
        rotation = 0f;
        scale = 0.7f;

        _centerX = 0.5f;
        _centerY = 0.5f;
        _rotation = 0f;
        _scale = 0.7f;
    }

    public void saveInternalState() {
        _centerX = centerX;
        _centerY = centerY;
        _rotation = rotation;
        _scale = scale;
    }

    /**
     * Writes only the live values, in the order the parcel constructor reads them.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
    }

    public static final Parcelable.Creator<MaskData> CREATOR = new Parcelable.Creator<MaskData>() {
        @Override
        public MaskData createFromParcel(Parcel source) {
            return new MaskData(source);
        }

        @Override
        public MaskData[] newArray(int size) {
            return new MaskData[size];
        }
    };

    /**
     * Snapshot fields keep their initializer defaults until the next saveInternalState.
     */
    private MaskData(Parcel source) {
        centerX = source.readFloat();
        centerY = source.readFloat();
        rotation = source.readFloat();
        scale = source.readFloat();
    }
}
