// Stand-in for the phone's microphone behind android.media.MediaRecorder, a device: not the real
// recorder. Robolectric's recorder only keeps its settings and state; this one records for as long
// as it runs (by SystemClock): on stop it writes an AAC frame for each 1024 samples heard at its
// sample rate (defaults as the phone's: 8 kHz mono), placeholders of silence as PhoneExtractor
// describes them, in an MPEG-4 file as PhoneMuxer writes one), and PhoneExtractor and PhoneRetriever read
// the recording back with that length. One recorder has the microphone at a time (another
// one's start fails), and a stop before a frame was heard fails, as on the phone.
package device;

import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class PhoneMicrophone extends ShadowMediaRecorder {

    /** The recorder that has the microphone, in this test's application. */
    private static PhoneMicrophone recording;
    private static Application owner;
    private long startedMs;

    private static synchronized PhoneMicrophone holder() {
        if (owner != RuntimeEnvironment.getApplication()) recording = null;
        owner = RuntimeEnvironment.getApplication();
        return recording;
    }

    @Implementation
    protected void start() {
        synchronized (PhoneMicrophone.class) {
            if (holder() != null && holder() != this) throw new RuntimeException("start failed: the microphone is in use");
            recording = this;
        }
        super.start();
        startedMs = SystemClock.uptimeMillis();
        // the recorder opens its file when it starts
        write(new byte[0]);
    }

    @Implementation
    protected void stop() {
        super.stop();
        free();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
        long frames = (SystemClock.uptimeMillis() - startedMs) * rate / 1000 / 1024;
        if (frames == 0) throw new RuntimeException("stop failed: no audio was recorded");
        byte[] silence = PhoneExtractor.audioFrame(channels, 1024, 0);
        long durationUs = frames * 1024 * 1_000_000 / rate;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        long[] times = PhoneExtractor.times(frames, 1024 * 1_000_000L, rate);
        File file = new File(getOutputPath());
        try {
            PhoneMuxer.write(file, format, java.util.Collections.nCopies((int) frames, silence), times);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<Integer, String> metadata = new HashMap<>();
        boolean gpp = getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP;
        metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, gpp ? "audio/3gpp" : "audio/mp4");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "1");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(file.length() * 8_000_000L / durationUs));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(rate));
        PhoneExtractor.know(file, new PhoneExtractor.Media(List.of(new PhoneExtractor.Track(format, times, i -> silence, i -> true)), metadata));
    }

    private void write(byte[] bytes) {
        if (getOutputPath() == null) return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void free() {
        synchronized (PhoneMicrophone.class) {
            if (holder() == this) recording = null;
        }
    }

    @Implementation
    protected void reset() {
        free();
        super.reset();
    }

    @Implementation
    protected void release() {
        free();
        super.release();
    }
}
