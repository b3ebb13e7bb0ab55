/*
 * Wraps a VideoAudioExtractor built from an input URI, an audio URI and an output URI, and relays
 * its events to an ExportListener. Progress and cancellation pass through unchanged and errors are
 * reduced to their message. start() begins the work and cancel() forwards to the extractor.
 */
package media;

import android.content.Context;
import android.net.Uri;

import app.audio.TranscodeTask.ExtractionListener;
import app.audio.TranscodeTask.VideoAudioExtractor;
import callbacks.ExportListener;

public class TranscodeTask implements ExtractionListener {
    private final ExportListener callback;
    private final Uri outputUri;
    private VideoAudioExtractor transcoder;

    public TranscodeTask(Context context, Uri inputUri, Uri inputAudio, Uri outputUri, ExportListener callback) {
        this.callback = callback;
        this.outputUri = outputUri;
        this.transcoder = new VideoAudioExtractor(context,
                inputUri,
                inputAudio,
                outputUri,
                1
        ).setListener(this);
    }

    @Override
    public void onProgress(double progress) {
        callback.onProgress(progress);
    }

    @Override
    public void onError(Exception e) {
        callback.onError(e.getMessage());
    }

    /**
     * Reports the output URI stored at construction, since the extractor's completion carries no
     * URI.
     */
    @Override
    public void onComplete() {
        callback.onComplete(outputUri);
    }

    public void cancel() {
        if (transcoder != null) transcoder.cancel();
    }

    public void start() {
        transcoder.start();
    }

    @Override
    public void onCanceled() {
        callback.onCancel();
    }
}
