/*
 * Delegates sizing for a width/height ratio and bitrate to MediaUtils.computeScaledSizeForQuality.
 */
package media;

import android.util.Size;

import app.media.MediaUtils;

public abstract class SizeCalculator {
    public static Size createSize(float widthHeightRatio, int bitrate) {
        return MediaUtils.computeScaledSizeForQuality(widthHeightRatio, bitrate);
    }

}
