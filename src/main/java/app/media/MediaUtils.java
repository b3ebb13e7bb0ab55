/*
 * Gathers media helpers that read a video's duration from its URI, format millisecond timestamps
 * as clock text, fit an aspect ratio inside a VideoQuality's bounds with even sides, and clamp a
 * horizontal position to the screen. The scaling helpers rely on VideoQuality.fromId and the
 * private even-rounding helper, and the defaults hold enum ids rather than pixel or fps values.
 */
package app.media;

import app.util.AudioData;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Size;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public abstract class MediaUtils {
    public static final Size LARGE_SQUARE = new Size(1080, 1080);
    public static final Size SMALL_SQUARE = new Size(720, 720);
    public static String ANDROID_DATA_PATH = "/Android/data/";
    /**
     * Holds id 3 of QUALITY_1080P, and DEFAULT_FPS below holds id 2 of FPS_30; neither is a pixel
     * or frame count.
     */
    public static final int DEFAULT_QUALITY = VideoQuality.QUALITY_1080P.getId();
    public static final int DEFAULT_FPS = FrameRate.FPS_30.getId();

    /**
     * Returns null when the source cannot be opened or has no parsable duration, because parseLong
     * throws on a missing value; the retriever is released on both paths.
     */
    public static AudioData readVideoInfo(Context context, Uri videoUri) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            var audioData = new AudioData(videoUri, duration);
            retriever.release();
            return audioData;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            return null;
        }
        
    }

    // Makes an odd value even by moving it one step away from zero.
    private static int roundUpToEven(int n) {
        // For -3 the remainder is -1, which gives -4; for 5 it is 1, which gives 6.
        int i = n % 2;
        if (i != 0) {
            n += i;
        }
        return n;
    }

    /**
     * Negative input is shown as zero; under an hour 65,000 ms gives 1:05, and otherwise 3,725,000
     * ms gives 1:02:05.
     */
    public static String formatTimestamp(long timestampInMillis) {
        if (timestampInMillis <= 0) timestampInMillis = 0;

        if (timestampInMillis < DateUtils.HOUR_IN_MILLIS) {
            return String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(timestampInMillis)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timestampInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(timestampInMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timestampInMillis)));

        } else
            return String.format("%d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timestampInMillis),
                    TimeUnit.MILLISECONDS.toMinutes(timestampInMillis)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timestampInMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(timestampInMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timestampInMillis)));
    }

    // Fits the aspect ratio so that the shorter side matches the quality's short edge,
    // capping the longer side at the quality's long edge; both sides are kept even.
    public static Size computeScaledSize(float sampleRatio, app.media.VideoQuality quality) {
        // Starts from a square on the quality's short edge; a ratio within 0.0001 of 1 returns
        // that square unchanged.
        Size outputSize = new Size(quality.getHeight(), quality.getHeight());
        if (Math.abs(1f - sampleRatio) <= 0.0001) {
            return outputSize;
        } else if (sampleRatio < 1.0) {
            int w2 = outputSize.getWidth();
            int h2 = roundUpToEven((int) (outputSize.getWidth() / sampleRatio));
            if (h2 > quality.getWidth()) {
                h2 = quality.getWidth();
                w2 = roundUpToEven((int) (h2 * sampleRatio));
            }
            return new Size(w2, h2);
        } else {
            // Landscape mirrors this: at 720p a ratio of 2 gives a width of 1280 and a height of
            // 640.
            int h2 = outputSize.getHeight();
            int w2 = roundUpToEven((int) (outputSize.getHeight() * sampleRatio));
            if (w2 > quality.getWidth()) {
                w2 = quality.getWidth();
                h2 = roundUpToEven((int) (w2 / sampleRatio));
            }
            return new Size(w2, h2);
        }
    }

    /**
     * The id must match a VideoQuality, because computeScaledSize reads the looked-up quality
     * directly.
     */
    public static Size computeScaledSizeForQuality(float scaleratio, int videoQuality) {
        return computeScaledSize(scaleratio, VideoQuality.fromId(videoQuality));
    }

    /**
     * Keeps x between 0 and the full display width minus the view's width, so the view's right
     * edge stays on screen.
     */
    public static float clampTrimX(TextView view, float x) {
        Log.d("MediaUtils", "trimx " + x);
        if (x < 0) x = 0;
        else if (view.getWidth() + x > Resources.getSystem().getDisplayMetrics().widthPixels)
            x = Resources.getSystem().getDisplayMetrics().widthPixels - view.getWidth();

        return x;
    }
}
