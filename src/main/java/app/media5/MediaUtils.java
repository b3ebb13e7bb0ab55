package app.media5;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

public abstract class MediaUtils {

    /**
     * If setting the data source fails, the error is printed and the retriever is still returned,
     * without a source.
     */
    private static MediaMetadataRetriever createMetadataRetriever(final Context context) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, VideoEditSession.getInstance().getAudioUri(context));
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
        return mediaMetadataRetriever;
    }

    public static long getAudioDuration(Context context) {
        MediaMetadataRetriever mediaMetadataRetriever = createMetadataRetriever(context);

        long outDuration;
        try {
            // Duration is in milliseconds. A null from extractMetadata makes parseLong throw
            // NumberFormatException, which reaches the caller after release.
            outDuration = Long.parseLong(mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            // Release runs in finally, so the retriever is freed even when parsing throws.
            try {
                mediaMetadataRetriever.release();
            } catch (final IOException iOException) {
                iOException.printStackTrace();
            }
        }

        Log.d("TAG", "getAudioDuration: " + outDuration);

        return outDuration;
    }
}
