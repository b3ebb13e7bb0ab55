package app.recorder;

import android.app.Activity;
import android.media.MediaRecorder;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * Records the editor's voice-over from the microphone (MediaRecorder, AAC in MPEG-4) into a file
 * in the app's cache; the recording then becomes the music track.
 */
public class AudioClipController {

    private final Activity activity;
    private MediaRecorder recorder;
    private File outputFile;
    private boolean recording;

    public AudioClipController(Activity activity, Fragment fragment) {
        this.activity = activity;
    }

    /**
     * True while a recorder is running.
     */
    public boolean isActive() {
        return recorder != null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts a new recording. Throws IllegalStateException when the microphone can't be used; no
     * recorder is left running then.
     */
    public void startRecording() {
        outputFile = new File(activity.getCacheDir(), "voice_over_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            release();
            outputFile = null;
            throw new IllegalStateException("the microphone can't record", e);
        }
        recording = true;
    }

    /**
     * Stops and keeps the recording. A stop that comes before any sound was written leaves no
     * recording.
     */
    public void stopRecording() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            outputFile.delete();
            outputFile = null;
        }
        release();
    }

    /**
     * The last recording, or null when there is none (or it holds nothing).
     */
    public Uri getRecordedUri() {
        if (outputFile == null || outputFile.length() == 0) return null;
        return Uri.fromFile(outputFile);
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recording = false;
    }
}
