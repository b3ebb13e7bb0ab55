package app.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The voice-over recorder's states over MediaRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioClipControllerTest.Microphone.class)
public class AudioClipControllerTest {

    /**
     * A microphone that hears the given bytes (written on stop, the media store then knowing the
     * recording's length), or is busy.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        public static byte[] heard = new byte[0];
        public static long heardMs = 1000;
        static boolean busy;

        @Implementation
        protected void prepare() {
            if (busy) throw new IllegalStateException("the microphone is busy");
            super.prepare();
        }

        @Implementation
        protected void stop() {
            super.stop();
            if (heard.length == 0) throw new IllegalStateException("stop failed: nothing recorded");
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(heard);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(new File(getOutputPath()))), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(heardMs));
        }
    }

    private final AudioClipController recorder = new AudioClipController(Robolectric.setupActivity(Activity.class), null);

    @After
    public void reset() {
        Microphone.heard = new byte[0];
        Microphone.busy = false;
    }

    @Test
    public void aRecordingBecomesAFileOnStop() throws Exception {
        Microphone.heard = new byte[]{1, 2, 3};
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        assertTrue(recorder.isActive());

        recorder.stopRecording();
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isActive());
        Uri recorded = recorder.getRecordedUri();
        assertEquals("file", recorded.getScheme());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(recorded.getPath()).toPath()));
    }

    @Test
    public void aStopBeforeAnySoundLeavesNoRecording() {
        recorder.startRecording();
        recorder.stopRecording();
        assertNull(recorder.getRecordedUri());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aBusyMicrophoneThrowsAndLeavesNothingRunning() {
        Microphone.busy = true;
        assertThrows(IllegalStateException.class, recorder::startRecording);
        assertFalse(recorder.isActive());
        assertFalse(recorder.isRecording());
        assertNull(recorder.getRecordedUri());
    }
}
