/*
 * Runs the voice-over recorder over the phone's microphone and metadata retriever, both installed
 * as Robolectric shadows, with a fresh activity and recorder for each test. Recording time follows
 * the main looper's clock, so idling it stands for seconds of sound. The tests check the recording
 * and active flags, the file kept on stop, and what happens when another recorder already holds
 * the microphone.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.PhoneMicrophone;
import device.PhoneRetriever;

/**
 * The voice-over recorder's states over the phone's microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneMicrophone.class, PhoneRetriever.class})
public class AudioClipControllerTest {

    // Field initialisers run once per test instance, so no recorder state carries over between
    // tests.
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final AudioClipController recorder = new AudioClipController(activity, null);

    @Test
    public void aRecordingBecomesAFileOnStop() throws Exception {
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        assertTrue(recorder.isActive());

        // Advancing the looper clock by three seconds is what lets the shadow microphone hear
        // three seconds; the duration read back is expected just under or at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isActive());
        Uri recorded = recorder.getRecordedUri();
        assertEquals("file", recorded.getScheme());
        // the phone reads the three seconds back
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(recorded.getPath());
        long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertTrue(ms > 2900 && ms <= 3000);
    }

    @Test
    public void aStopBeforeAnySoundLeavesNoRecording() {
        recorder.startRecording();
        // No clock time passes between start and stop, so nothing was heard and no file URI is
        // kept.
        recorder.stopRecording();
        assertNull(recorder.getRecordedUri());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aBusyMicrophoneThrowsAndLeavesNothingRunning() throws Exception {
        // another recorder has the microphone
        MediaRecorder other = new MediaRecorder();
        other.setAudioSource(MediaRecorder.AudioSource.MIC);
        other.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        other.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        other.setOutputFile(new File(activity.getCacheDir(), "other.m4a").getPath());
        other.prepare();
        other.start();
        // The occupied microphone makes startRecording throw IllegalStateException, and the
        // recorder must then report neither active nor recording.
        assertThrows(IllegalStateException.class, recorder::startRecording);
        assertFalse(recorder.isActive());
        assertFalse(recorder.isRecording());
        assertNull(recorder.getRecordedUri());
        other.release();
    }
}
