package app.media5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;

import java.util.concurrent.TimeUnit;

import video.Rotation;

/**
 * Utility class providing helper methods for video editing and display operations.
 *
 */
public abstract class VideoUtils {
    /**
     * Static for the process; starts at 100 and only decreases, since no shown code raises it.
     */
    private static int cachedMinDurationSec = 100;

    /**
     * Calculates a scaled video size to fit within the HIGH export resolution,
     * with even width and height.
     *
     * @param customRotation  The rotation of the video
     * @param videoWidth  The original video width
     * @param videoHeight The original video height
     * @return Scaled video size
     */
    public static Size calculateScaledSize(Context context, Rotation customRotation, long videoWidth, long videoHeight) {
        // Every input hits exactly one branch below, so the defaults of 1 are always replaced.
        int intVideoWidth, intVideoHeight, newWidth = 1, newHeight = 1;
        // Quarter turns swap the sides before fitting, so the result matches the displayed shape.
        if (customRotation.getRotation() == Rotation.ROTATION_90.getRotation() || customRotation.getRotation() == Rotation.ROTATION_270.getRotation()) {
            intVideoWidth = (int) videoHeight;
            intVideoHeight = (int) videoWidth;
        } else {
            intVideoWidth = (int) videoWidth;
            intVideoHeight = (int) videoHeight;
        }
        ExportResolution resolution = ExportResolution.HIGH;
        // Landscape fits a 1920x1080 box by the smaller scale and upscales too: 1000x500 takes
        // min(1.92, 2.16), giving 1920x960.
        if (intVideoWidth > intVideoHeight) {
            final float ratio = (float) resolution.getWidth() / (float) intVideoWidth;
            final float hratio = (float) resolution.getHeight() / (float) intVideoHeight;
            newWidth = (int) Math.round(intVideoWidth * (double) Math.min(ratio, hratio));
            newHeight = (int) Math.round(intVideoHeight * (double) Math.min(ratio, hratio));

        }
        // Portrait fits a 1080x1920 box: 720x1280 scales by 1.5 to 1080x1920.
        if (intVideoWidth < intVideoHeight) {
            final float ratio = (float) resolution.getHeight() / (float) intVideoWidth;
            final float hratio = (float) resolution.getWidth() / (float) intVideoHeight;
            newWidth = (int) Math.round(intVideoWidth * (double) Math.min(ratio, hratio));
            newHeight = (int) Math.round(intVideoHeight * (double) Math.min(ratio, hratio));
        }
        // Squares scale to the box's shorter side: 500x500 becomes 1080x1080.
        if (intVideoWidth == intVideoHeight) {
            final float ratio = (float) Math.min(resolution.getWidth(), resolution.getHeight()) / (float) intVideoWidth;
            newWidth = (int) Math.round(intVideoWidth * (double) ratio);
            newHeight = (int) Math.round(intVideoHeight * (double) ratio);
        }
        // Rounds odd sizes down to even, 1081 to 1080, since video encoders commonly need even
        // dimensions.
        newWidth += (newWidth % 2 != 0 ? -1 : 0);
        newHeight += (newHeight % 2 != 0 ? -1 : 0);
        return new Size(newWidth, newHeight);
    }

    /**
     * Converts density-independent pixels (dp) to actual pixels (px).
     *
     * @param context The context to access resources
     * @param dp      The value in DPs
     * @return The value in pixels
     */
    public static int dpToPx(Context context, int dp) {
        // Uses physical horizontal dpi over 160: xdpi 320 turns 10 dp into 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts pixels (px) to density-independent pixels (dp).
     *
     * @param context The context to access resources
     * @param px      The value in pixels
     * @return The value in DPs
     */
    public static float pxToDp(Context context, float px) {
        // Uses the density bucket over 160: densityDpi 480 turns 30 px into 10 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns the current video's duration in seconds, capped by a cached value
     * that starts at 100 and only decreases.
     */
    public static long getMinDurationSec(Context context) {
        try {
            long duration = extractLongMetadata(context, MediaMetadataRetriever.METADATA_KEY_DURATION);
            // 45000 ms gives 45 s, which replaces 100; a later 60 s clip leaves 45. A failed read
            // returns 0 and leaves it.
            if (duration > 0 && (duration / 1000) < cachedMinDurationSec) {
                cachedMinDurationSec = (int) (duration / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedMinDurationSec;
    }

    /**
     * Always reads the session's current sourceUri; any failure, including a missing key, returns
     * 0.
     */
    public static long extractLongMetadata(Context context, int metadataKey) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long metadata = 0;
        try {
            retriever.setDataSource(context, VideoEditSession.getInstance().getSourceUri());
            metadata = Long.parseLong(retriever.extractMetadata(metadataKey));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }

    public static long extractLongMetadataFromUri(Context context, Uri videoUri, int metadataKey) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long metadata = 0;
        try {
            retriever.setDataSource(context, videoUri);
            metadata = Long.parseLong(retriever.extractMetadata(metadataKey));
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A 0 result retries with the URI's raw path, which serves file: URIs; a true 0 value also
        // retries.
        if (metadata == 0) {
            try {
                retriever.setDataSource(videoUri.getPath());
                metadata = Long.parseLong(retriever.extractMetadata(metadataKey));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return metadata;
    }

    /**
     * Extracts string metadata from the video file.
     */
    public static String extractStringMetadata(Context context, Uri videoUri, int metadataKey) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays null when the read fails or the key is absent.
        String stringMetadata = null;
        try {
            retriever.setDataSource(context, videoUri);
            stringMetadata = retriever.extractMetadata(metadataKey);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stringMetadata;
    }

    /**
     * Gets the device's screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // The context must be an Activity, or the cast throws.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Formats a duration in milliseconds to MM:SS format.
     */
    public static String formatDuration(long durationMs) {
        // Minutes do not wrap at the hour: 125000 ms gives 02:05, and 3700000 ms gives 61:40.
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs))
        );
    }

}
