/*
 * Checks the audio extraction and export stages against Robolectric shadows of the extractor,
 * muxer and retriever, which let a test register tracks with fixed sample bytes and read back the
 * bytes the muxer wrote. Each test builds a source with the video helper, starts a task, and waits
 * on one latch that any terminal callback releases. It then compares the recorded events or the
 * written bytes. JUnit makes a new instance for each test method, so the latch and the event list
 * start fresh each time, while the output file is always out.mp4 in the cache directory.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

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

import callbacks.ExportListener;

import device.PhoneExtractor;
import device.PhoneMuxer;
import device.PhoneRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class})
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    // A count of one means the first of complete, error or canceled ends the wait; any callbacks
    // that come after it still append to events.
    private final CountDownLatch done = new CountDownLatch(1);

    private final TranscodeTask.ExtractionListener listener = new TranscodeTask.ExtractionListener() {
        @Override
        public void onProgress(double progress) {
            events.add("progress");
        }

        @Override
        public void onError(Exception e) {
            events.add("error");
            done.countDown();
        }

        @Override
        public void onComplete() {
            events.add("complete");
            done.countDown();
        }

        @Override
        public void onCanceled() {
            events.add("canceled");
            done.countDown();
        }
    };

    /** Ten 0.1 s samples a track; sample i of a track holds the value base + i. */
    private static Uri video(String name, boolean withAudio, int base) {
        Uri uri = Uri.parse("content://media/external/video/media/" + name);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // Video track: ten 8-byte samples spaced 100_000 microseconds apart, with values starting
        // at 100, so they differ from audio samples built from base 0 or 50.
        PhoneExtractor.addTrack(uri, video, 100_000, PhoneExtractor.samples(10, 8, i -> 100 + i));
        if (withAudio)
            PhoneExtractor.addTrack(uri, PhoneExtractor.pcm(44100, 2, 1_000_000), 100_000, PhoneExtractor.samples(10, 4, i -> base + i));
        return uri;
    }

    private File output() {
        return new File(context.getCacheDir(), "out.mp4");
    }

    // Copies samples from index from up to but not including to; with 3 and 7 that is four
    // samples, indices 3 to 6.
    private static byte[] concat(byte[][] samples, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) out.write(samples[i], 0, samples[i].length);
        return out.toByteArray();
    }

    @Test
    public void extractorWritesJustTheChosenRangeOfTheAudioTrack() throws Exception {
        Uri source = video("1", true, 0);
        // The range bounds 300 and 700, read against 0.1 s samples, select audio samples 3 through
        // 6, as the expected bytes below show.
        new TranscodeTask.VideoAudioExtractor(context, source, Uri.fromFile(output()), 300, 700).setListener(listener).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("complete", events.get(events.size() - 1));
        assertTrue(events.contains("progress"));
        // The rebuilt samples equal the base-0 audio of source 1, so the check compares byte
        // values rather than the same stored arrays.
        assertArrayEquals(concat(PhoneExtractor.samples(10, 4, i -> i), 3, 7), PhoneMuxer.mediaData(output()));
    }

    @Test
    public void exportStageJoinsTheVideoWithTheOtherFilesAudio() throws Exception {
        Uri video = video("2", true, 0);
        Uri audio = Uri.parse("file:///mix.m4a");
        // The separate audio file carries values 50 to 59, distinct from the video's own audio at
        // 0 to 9, so the written data shows which file's audio was used.
        PhoneExtractor.addTrack(audio, PhoneExtractor.pcm(44100, 2, 1_000_000), 100_000, PhoneExtractor.samples(10, 4, i -> 50 + i));
        List<Uri> completed = new ArrayList<>();
        new media.TranscodeTask(context, video, audio, Uri.fromFile(output()), new ExportListener() {
            public void onProgress(double progress) { }
            public void onComplete(Uri uri) { completed.add(uri); done.countDown(); }
            // Error and cancel release the latch without adding to completed, so a failure shows
            // up below as an empty list instead of a timeout.
            public void onError(String message) { done.countDown(); }
            public void onCancel() { done.countDown(); }
        }).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(Uri.fromFile(output())), completed);
        // interleaved by time: each video sample, then the other file's audio sample of that time
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            expected.write(new byte[]{0, 0, 0, 8}); // an AVC sample after its length, as MP4 holds it
            expected.write(PhoneExtractor.samples(10, 8, k -> 100 + k)[i]);
            expected.write(PhoneExtractor.samples(10, 4, k -> 50 + k)[i]);
        }
        assertArrayEquals(expected.toByteArray(), PhoneMuxer.mediaData(output()));
    }

    @Test
    public void aSourceWithoutAnAudioTrackEndsInError() throws Exception {
        new TranscodeTask.VideoAudioExtractor(context, video("3", false, 0), Uri.fromFile(output()), 0, 500).setListener(listener).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Error must be the only event, so no progress is reported before the missing audio track
        // is found.
        assertEquals(List.of("error"), events);
    }
}
