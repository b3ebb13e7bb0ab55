/*
 * Parcelable holder for the blur settings: downsample, progress, seekbar value, mask reversal,
 * shape, filter and a drawable resource id, each with a default. writeToParcel and the private
 * constructor must read and write the same fields in the same order. Both enums are stored by
 * ordinal.
 */
package com.galdafen.cropvideos.blur.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galdafen.cropvideos.R;

public class BlurData implements Parcelable {

    private int downSample = 1;
    private float progress = 0.5f;
    private int blurSeekbarValue = 50;
    private boolean isMaskReversed = true;
    private ShapeType selectedShapeType = ShapeType.SQUARE;

    private FilterType selectedFilterType = FilterType.PIXELATE;

    private int drawableId = R.drawable.sharpen;

    public int getBlurSeekbarValue() {
        return blurSeekbarValue;
    }

    public int getDownSample() {
        return downSample;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public float getProgress() {
        return progress;
    }

    public FilterType getSelectedFilterType() {
        return selectedFilterType;
    }

    public ShapeType getSelectedShapeType() {
        return selectedShapeType;
    }

    public boolean isMaskReversed() {
        return isMaskReversed;
    }

    public void setBlurSeekbarValue(int blurSeekbarValue) {
        this.blurSeekbarValue = blurSeekbarValue;
    }

    public void setDownSample(int downSample) {
        this.downSample = downSample;
    }

    public void setMaskReversed(boolean maskReversed) {
        isMaskReversed = maskReversed;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Sets drawableId.
     */
    public void setSeDrawable(int drawableId) {
        this.drawableId = drawableId;
    }

    /**
     * Sets selectedShapeType.
     */
    public void setSelectedBlurType(ShapeType shapeType) {
        this.selectedShapeType = shapeType;
    }

    public void setSelectedFilterType(FilterType selectedFilterType) {
        this.selectedFilterType = selectedFilterType;
    }

    public BlurData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(downSample);
        dest.writeFloat(progress);
        // Booleans are written as 1/0; on reading, only 1 counts as true.
        dest.writeInt(isMaskReversed ? 1 : 0);
        // Stored as an ordinal, so reordering ShapeType constants changes how parcels written
        // earlier decode.
        dest.writeInt(selectedShapeType.ordinal());
        dest.writeInt(blurSeekbarValue);
        dest.writeInt(drawableId);
        dest.writeInt(selectedFilterType.ordinal());
    }

    public static Parcelable.Creator<BlurData> CREATOR = new Parcelable.Creator<BlurData>() {
        @Override
        public BlurData createFromParcel(Parcel source) {
            return new BlurData(source);
        }

        @Override
        public BlurData[] newArray(int size) {
            return new BlurData[size];
        }
    };

    /**
     * Reads fields in exactly the write order. An ordinal outside the enum's range makes
     * values()[...] throw ArrayIndexOutOfBoundsException.
     */
    private BlurData(Parcel source) {
        this.downSample = source.readInt();
        this.progress = source.readFloat();
        this.isMaskReversed = source.readInt() == 1;
        this.selectedShapeType = ShapeType.values()[source.readInt()];
        this.blurSeekbarValue = source.readInt();
        this.drawableId = source.readInt();
        this.selectedFilterType = FilterType.values()[source.readInt()];
    }
}
