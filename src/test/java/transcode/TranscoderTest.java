/*
 * Checks that Transcoder writes a whole clip to a file named reencode_<name>. A run reports
 * progress and ends complete, and the written media data alternates each video sample with the
 * audio sample of the same index. A cancel before start gives only a canceled callback.
 * Separately, VideoUtils fits a 500x500 clip into 1080x1080. beach() gives the clip's Uri two
 * tracks through PhoneExtractor. The listener records each callback in events and releases the
 * latch on error, complete or canceled.
 */
package transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.audio.TranscodeTask;
import app.media5.VideoUtils;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMuxer;
import device.PhoneRetriever;
import video.Rotation;

/** The editor's transcode question, "yes": the whole clip is written to reencode_<name>.mp4. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class})
public class TranscoderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    // A count of 1: the first final callback lets the waiting test go on.
    private final CountDownLatch done = new CountDownLatch(1);

    private final TranscodeTask.ExtractionListener listener = new TranscodeTask.ExtractionListener() {
        public void onProgress(double progress) { events.add("progress"); }
        public void onError(Exception e) { events.add("error"); done.countDown(); }
        public void onComplete() { events.add("complete"); done.countDown(); }
        public void onCanceled() { events.add("canceled"); done.countDown(); }
    };

    /** beach_3s.mp4 (3.4 s) with a video and an audio track of 17 samples 0.2 s apart. */
    private Uri beach() {
        PhoneMedia.installSample();
        Uri uri = PhoneMedia.uriOf("beach_3s.mp4");
        // A video track of 17 samples, each 6 bytes, with sample i holding value 10 + i. Samples
        // are 0.2 s apart, so they run from 0 to 3.2 s, and the track ends at 3.4 s (3.2 s plus
        // one step).
        PhoneExtractor.addTrack(uri, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), 200_000, PhoneExtractor.samples(17, 6, i -> 10 + i));
        // Raw PCM audio, 44.1 kHz stereo over 3.4 s: 17 samples of 4 bytes, holding values 50 + i.
        PhoneExtractor.addTrack(uri, PhoneExtractor.pcm(44100, 2, 3_400_000), 200_000, PhoneExtractor.samples(17, 4, i -> 50 + i));
        return uri;
    }

    @Test
    public void transcodesTheWholeClipToTheReencodeFile() throws Exception {
        Transcoder transcoder = new Transcoder(context, beach(), 1280, 720);
        transcoder.start(listener);
        // await returns false after 5 s without a final callback, which fails the test instead of
        // hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("complete", events.get(events.size() - 1));
        assertTrue(events.contains("progress"));

        File out = new File(transcoder.getDestinationOrThrow().getPath());
        assertTrue(out.getName().startsWith("reencode_beach_3s"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each of the 17 steps adds 14 bytes: a 4-byte length, 6 video bytes and 4 audio bytes,
        // giving 238 bytes in all.
        for (int i = 0; i < 17; i++) {
            expected.write(new byte[]{0, 0, 0, 6}); // an AVC sample after its length, as MP4 holds it
            // samples() is deterministic, so calling it again with the same value function
            // rebuilds the very bytes the track served.
            expected.write(PhoneExtractor.samples(17, 6, k -> 10 + k)[i]);
            expected.write(PhoneExtractor.samples(17, 4, k -> 50 + k)[i]);
        }
        assertArrayEquals(expected.toByteArray(), PhoneMuxer.mediaData(out));
    }

    @Test
    public void aSquareClipIsFittedWithinTheExportSize() {
        // A square 500x500 clip with no rotation is scaled up to 1080x1080.
        assertEquals(new Size(1080, 1080), VideoUtils.calculateScaledSize(context, Rotation.NORMAL, 500, 500));
    }

    @Test
    public void aCancelBeforeStartEndsInCanceled() throws Exception {
        Transcoder transcoder = new Transcoder(context, beach(), 1280, 720);
        // A cancel before start must lead to a single canceled callback, with no progress and no
        // complete.
        transcoder.cancel();
        transcoder.start(listener);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("canceled"), events);
    }
}
