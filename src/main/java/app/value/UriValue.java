package app.value;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * The metadata of a media file, read by MediaMetadataRetriever key as a number. The capture frame
 * rate (key 25), which most files do not carry, falls back to 30 frames per second.
 */
public final class UriValue extends ValueBase {
    private static final float DEFAULT_FRAME_RATE = 30f;
    private final Context context;
    private final Uri uri;

    public UriValue(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Number get(int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String value = null;
        try {
            retriever.setDataSource(context, uri);
            value = retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (value == null && key == MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE) {
            return DEFAULT_FRAME_RATE;
        }
        return value == null ? null : Float.parseFloat(value);
    }
}
