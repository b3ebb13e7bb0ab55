/*
 * Robolectric tests for AudioExporter, with shadows for extraction, muxing and retrieval fed
 * one-second tracks that are registered per URI. Each test sets the VideoEditSession singleton
 * (source, range, trim or cut, music track) and starts an exporter built for 30 fps at 1280 by
 * 720. It then pumps the main looper until the listener reports a single outcome. The asserts read
 * the written file back with MediaExtractor, using the first 16-bit value of each sample, and
 * check the MediaStore entry, the progress sequence, and that no .temp or .m4a files remain.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import callbacks.ExportListener;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMuxer;
import device.PhoneRetriever;

/**
 * The export stages: the video stage copies the trimmed range (or the two ranges outside a cut)
 * into a new MediaStore entry; with a music track the mix and fade stages and the final mux follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class})
public class AudioExporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Double> progress = new ArrayList<>();
    // Outcome names; awaitEnd asserts that exactly one arrived.
    private final List<String> events = new ArrayList<>();
    // Counted down by whichever outcome callback fires first; awaitEnd waits on it.
    private final CountDownLatch done = new CountDownLatch(1);
    private Uri result;
    private VideoEditSession session;
    private AudioExporter exporter;

    private final ExportListener listener = new ExportListener() {
        public void onProgress(double value) {
            progress.add(value);
        }

        public void onComplete(Uri uri) {
            result = uri;
            events.add("complete");
            done.countDown();
        }

        public void onError(String message) {
            events.add("error");
            done.countDown();
        }

        public void onCancel() {
            events.add("cancel");
            done.countDown();
        }
    };

    @Before
    public void setUp() {
        PhoneMedia.installSample();
        // The storage folders exist before export, and clearInstance drops any session left by a
        // previous test.
        StorageManager2.getInstance2().ensureDirectories(context);
        VideoEditSession.clearInstance();
        session = VideoEditSession.getInstance();
        session.setSourceUri(PhoneMedia.uriOf("city_walk.mp4"));
        session.setDuration(1000);
        session.setCropWidth(1280);
        session.setCropHeight(720);
        exporter = AudioExporter.AudioExporterBuilder.forContext(context).setFps(30).setOutputSize(new Size(1280, 720)).build();
        exporter.setListener(listener);
    }

    @After
    public void forgetTracks() {
        VideoEditSession.clearInstance();
    }

    /** One second: ten frames 0.1 s apart holding 100 + i, and 16-bit stereo PCM at 44.1 kHz. */
    private void registerSource() {
        Uri source = session.getSourceUri();
        // Ten 8-byte video samples 100000 us apart, the first value of sample i being 100 + i, so
        // read-back values show which frames survived.
        PhoneExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), 100_000,
                PhoneExtractor.samples(10, 8, i -> 100 + i));
        // The audio is 345 samples of 512 bytes, all 1000. 512 bytes of 16-bit stereo is 128
        // frames, and 128 / 44100 s is about 2902 us apart; 345 * 2902 us makes about one second.
        PhoneExtractor.addTrack(source, PhoneExtractor.pcm(44100, 2, 1_000_000), 2902, PhoneExtractor.samples(345, 512, i -> 1000));
    }

    private void export() throws InterruptedException {
        exporter.start();
        awaitEnd();
    }

    /** Runs the main thread's tasks until the export has told its one outcome. */
    private void awaitEnd() throws InterruptedException {
        // Twenty-second limit; meanwhile the main looper is idled every 10 ms so callbacks the
        // exporter posts there can run.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, events.size());
    }

    /** The first 16-bit value of each sample of the file's track of that kind. */
    private List<Integer> samples(Uri uri, String kind) throws Exception {
        // Reads each sample into position 0 of a 1024-byte buffer and keeps its first
        // little-endian short; a read of zero or less ends the track.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (!extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(kind)) continue;
            extractor.selectTrack(i);
            ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            while (extractor.readSampleData(buffer, 0) > 0) {
                values.add((int) buffer.getShort(0));
                extractor.advance();
            }
        }
        return values;
    }

    private boolean inMediaStore(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // The entry exists when the query yields at least one row.
            return c != null && c.moveToFirst();
        }
    }

    // .temp and .m4a names in the temp and base folders are what the stages would leave behind.
    private List<String> leftovers() {
        List<String> names = new ArrayList<>();
        for (File dir : new File[]{StorageManager2.getInstance2().getTempDir(), new File(StorageManager2.getInstance2().getBasePath())}) {
            String[] files = dir.list();
            if (files != null) for (String name : files) if (name.endsWith(".temp") || name.endsWith(".m4a")) names.add(name);
        }
        return names;
    }

    @Test
    public void aTrimmedClipIsWrittenFromTheTrimmedRangeIntoANewMediaStoreEntry() throws Exception {
        registerSource();
        session.setTrimmed(true);
        // With frames at 0, 100, and on up to 900 ms, the range 300 to 700 keeps frames 3 to 6;
        // the frame at 700 ms is left out.
        session.setStartTime(300);
        session.setEndTime(700);
        export();
        assertEquals("complete", events.get(0));
        assertTrue(result.toString().startsWith("content://media/"));
        assertTrue(inMediaStore(result));
        assertEquals(List.of(103, 104, 105, 106), samples(result, "video/"));
        // The last progress value reaches 1.0 within about one percent.
        assertEquals(1.0, progress.get(progress.size() - 1), 0.011);
    }

    @Test
    public void aCutKeepsTheTwoRangesOutsideIt() throws Exception {
        registerSource();
        // The cut removes 300 up to 700 ms, keeping frames 0 to 2 and 7 to 9, values 100 to 102
        // and 107 to 109.
        session.setCut(true);
        session.setStartTime(300);
        session.setEndTime(700);
        export();
        assertEquals(List.of(100, 101, 102, 107, 108, 109), samples(result, "video/"));
    }

    @Test
    public void withAMusicTrackTheMixAndFadeStagesFollowAndTheMuxJoinsTheirAudioToTheVideo() throws Exception {
        registerSource();
        Uri music = PhoneMedia.uriOf("guitar_loop.mp3");
        // The music track has the same PCM layout as the source audio, every value 2000.
        PhoneExtractor.addTrack(music, PhoneExtractor.pcm(44100, 2, 1_000_000), 2902, PhoneExtractor.samples(345, 512, i -> 2000));
        session.setAudioUri(music);
        session.setAudioVolume(0.5f);
        session.setFadeIn(false);
        session.setFadeOut(false);
        session.setStartTime(0);
        // A range of 0 to 500 ms keeps frames 0 to 4.
        session.setEndTime(500);
        export();
        assertEquals("complete", events.get(0));
        assertEquals(List.of(100, 101, 102, 103, 104), samples(result, "video/"));
        // the video's own audio (1000) with the track at its volume (0.5 * 2000)
        List<Integer> audio = samples(result, "audio/");
        // The middle sample is read, away from the ends of the mixed audio.
        assertEquals(2000, (int) audio.get(audio.size() / 2));
        // video .6, mix .25, fades .10, mux .05: each stage reports within its share
        for (double[] band : new double[][]{{0, .6}, {.6, .85}, {.85, .95}, {.95, 1.0}}) {
            // Each band must hold at least one progress value, with a small slack at its top; the
            // next loop requires progress never to go down.
            assertTrue(progress.stream().anyMatch(p -> p > band[0] && p <= band[1] + 1e-6));
        }
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1) - 1e-9);
        assertEquals(List.of(), leftovers());
    }

    @Test
    public void anErrorOrACancelDeletesTheOutputs() throws Exception {
        // a damaged clip, no track to read: the video stage fails
        int videos = videoCount();
        // Overwrites the sample clip with one byte, and no tracks are registered for it yet, so
        // the video stage has nothing to read.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Movies/city_walk.mp4").toPath(), new byte[]{1});
        export();
        assertEquals("error", events.get(0));
        assertEquals(videos, videoCount());

        events.clear();
        registerSource();
        CountDownLatch canceled = new CountDownLatch(1);
        // A fresh exporter whose listener cancels on its first progress report; the latch counts
        // any outcome.
        exporter = AudioExporter.AudioExporterBuilder.forContext(context).setFps(30).setOutputSize(new Size(1280, 720)).build();
        AudioExporter cancelling = exporter;
        exporter.setListener(new ExportListener() {
            public void onProgress(double value) {
                cancelling.cancel();
            }

            public void onComplete(Uri uri) {
                canceled.countDown();
            }

            public void onError(String message) {
                canceled.countDown();
            }

            public void onCancel() {
                events.add("cancel");
                canceled.countDown();
            }
        });
        exporter.start();
        // Up to ten seconds for the outcome; afterwards only cancel appears, no entry is added and
        // no temp file remains.
        assertTrue(canceled.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("cancel"), events);
        assertEquals(videos, videoCount());
        assertEquals(List.of(), leftovers());
    }

    @Test
    public void aCancelRightAfterTheStartEndsInCancel() throws Exception {
        registerSource();
        // Cancels straight after start, before any progress, and the single outcome must still be
        // cancel.
        exporter.start();
        exporter.cancel();
        awaitEnd();
        assertEquals(List.of("cancel"), events);
    }

    private int videoCount() {
        // Rows in the external video table, compared before and after to show that failed and
        // canceled exports add no entry.
        try (Cursor c = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
