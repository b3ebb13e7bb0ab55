/*
 * Runs MediaComposer over PCM clips registered with the extractor shadow and reads the muxed
 * output back as little-endian 16-bit samples. The tests check mixing, tempo, stopping early,
 * refusal of an undecodable clip and clipping, and one test calls the channel down-mix in
 * AudioMath directly. Each test builds a composer on a cache path, adds clips, sets the callback
 * and calls setVideoPath, which starts the work or throws. It then waits on the latch that
 * onComplete releases and calls release. Progress values and completed paths are collected for the
 * assertions.
 */
package app.audio.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.audio.util.AudioMath;
import app.export.ExportCallback;
import com.galdafen.audiocomposition.Exceptions.FileFormatNotSupportedException;
import device.PhoneExtractor;
import device.PhoneMuxer;
import device.PhoneRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class})
public class MixerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Float> progress = new ArrayList<>();
    private final List<String> completed = new ArrayList<>();
    // Only onComplete counts the latch down, so a run that never completes shows up as a timed-out
    // await.
    private final CountDownLatch done = new CountDownLatch(1);

    private final ExportCallback callback = new ExportCallback() {
        @Override
        public void onProgress(float percent) {
            progress.add(percent);
        }

        @Override
        public void onComplete(String filePath, Uri uri, String mimeType) {
            completed.add(filePath);
            done.countDown();
        }
    };

    /** A 44.1 kHz stereo PCM clip of one second in 512-byte samples; sample i holds values(i). */
    private Uri clip(String name, int channels, java.util.function.IntUnaryOperator values) {
        Uri uri = Uri.parse("content://media/external/audio/media/" + name);
        // For two channels, 512 bytes is 128 frames of 16-bit samples, and 128 / 44100 s is about
        // 2902 microseconds, the spacing given here. 345 samples × 2902 µs comes to 1 001 190 µs,
        // just over the one-second duration.
        PhoneExtractor.addTrack(uri, PhoneExtractor.pcm(44100, channels, 1_000_000), 2902, PhoneExtractor.samples(345, 512, values));
        // Registers a 1000 ms duration for the same Uri with Robolectric's metadata retriever, so
        // a duration query on the clip returns one second.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return uri;
    }

    private MediaComposer composer() {
        return new MediaComposer(context, new File(context.getCacheDir(), "mix").getPath());
    }

    private static short[] samples(File file) throws Exception {
        // The whole muxed payload is read as little-endian shorts; an odd trailing byte would be
        // dropped by the integer division below.
        ByteBuffer bytes = ByteBuffer.wrap(PhoneMuxer.mediaData(file)).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void mixesTwoPcmClipsIntoTheOutputAndReportsCompletion() throws Exception {
        MediaComposer composer = composer();
        composer.addAudioClip(clip("a", 2, i -> 1000), 1, false, false, 0, false, 0, 0, 1);
        composer.addClip(clip("b", 2, i -> 2000), 0.5f, 0, false, false, 0, false, false, 0, 0);
        composer.setCallback(callback);
        composer.setVideoPath("mixed");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        composer.release();

        File out = new File(completed.get(0));
        assertEquals("mixed.m4a", out.getName());
        // Under Robolectric the encoder passes PCM through: every whole 512-byte chunk of the
        // one-second mix, from the first, holds 1000 + 0.5 * 2000.
        short[] mix = samples(out);
        // 344 × 2902 µs is 998 288 µs, inside one second, while a 345th chunk would end past it.
        // That gives 344 whole chunks of 256 shorts each.
        assertEquals(344 * 256, mix.length);
        for (short s : mix) assertEquals(2000, s);
        // The last progress value recorded before completion must be exactly 99, with zero
        // tolerance.
        assertEquals(99f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void aGainOfTwoPlaysTheClipAtTwiceTheTempo() throws Exception {
        MediaComposer composer = composer();
        // first half 1000, second half 3000
        composer.addAudioClip(clip("c", 2, i -> i < 172 ? 1000 : 3000), 1, false, false, 0, false, 0, 0, 2);
        composer.setCallback(callback);
        composer.setVideoPath("fast");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        composer.release();

        // half a second, whose second half comes from the clip's second half
        short[] mix = samples(new File(completed.get(0)));
        // At double tempo the one-second clip yields half the 344 chunks a full second gives, 172
        // chunks of 256 shorts.
        assertEquals(172 * 256, mix.length);
        // Short 20 000 falls in output chunk 78 (20 000 / 256); at double tempo that maps to about
        // input chunk 156, below 172, so it comes from the first half. The short 2 000 from the
        // end maps to the second half.
        assertEquals(1000, mix[20_000]);
        assertEquals(3000, mix[mix.length - 2_000]);
    }

    @Test
    public void finishingBeforeTheMixRunsWritesNoResult() throws Exception {
        MediaComposer composer = composer();
        composer.addAudioClip(clip("d", 2, i -> 1000), 1, false, false, 0, false, 0, 0, 1);
        composer.setCallback(callback);
        composer.setVideoPath("stopped");
        // finishVideo right after setVideoPath stops the composer before it completes, so the
        // one-second await must time out with no onComplete.
        composer.finishVideo();
        composer.release();
        assertFalse(done.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void aClipWithoutADecodableAudioTrackIsRefused() {
        MediaComposer composer = composer();
        // The eight-channel clip is refused, and the refusal is thrown straight out of
        // setVideoPath rather than reported through the callback.
        composer.addAudioClip(clip("e", 8, i -> 1000), 1, false, false, 0, false, 0, 0, 1);
        try {
            composer.setVideoPath("refused");
            fail();
        } catch (FileFormatNotSupportedException expected) {
        }
        composer.release();
    }

    @Test
    public void aLoudThreeChannelClipIsHeldAtTheTopOfTheRangeInTheMix() throws Exception {
        MediaComposer composer = composer();
        composer.addAudioClip(clip("f", 3, i -> 30000), 1, false, false, 0, false, 0, 0, 1);
        composer.setCallback(callback);
        composer.setVideoPath("loud");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        composer.release();

        // 30000 + 0.7071 * 30000 on each side is clipped, not wrapped to a negative sample
        short[] mix = samples(new File(completed.get(0)));
        // Here 30000 + 21213 = 51213, which is past 32767; wrapping would have given 51213 − 65536
        // = −14323 instead of the saturated top value.
        assertEquals(32767, mix[mix.length / 2]);
    }

    @Test
    public void fivePointOneKeepsTheLowFrequencyChannelOutOfTheStereoMix() {
        // L 1000, R 2000, C 0, LFE 30000, Ls 100, Rs 200
        byte[] frame = PhoneExtractor.samples(1, 12, i -> 0)[0];
        short[] values = {1000, 2000, 0, 30000, 100, 200};
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(values);
        // The 12 bytes are one frame of six 16-bit channels, and convertChannels with 6 returns
        // one stereo frame of two shorts.
        ByteBuffer stereo = ByteBuffer.wrap(AudioMath.convertChannels(frame, 6)).order(ByteOrder.LITTLE_ENDIAN);
        // Consistent with L + 0.7071 × Ls = 1070.7 and R + 0.7071 × Rs = 2141.4 cut to whole
        // values, with C at 0 and LFE's 30000 adding nothing to either side.
        assertEquals(1070, stereo.getShort());
        assertEquals(2141, stereo.getShort());
    }
}
