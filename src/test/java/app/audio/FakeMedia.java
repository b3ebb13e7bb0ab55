package app.audio;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows for what Robolectric's media shadows lack: an extractor whose samples have times
 * (and seek), and a muxer that writes to a file descriptor.
 */
public final class FakeMedia {
    private FakeMedia() {
    }

    public static MediaFormat pcm(int sampleRate, int channels, long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    /**
     * count samples of size bytes, sample i holding the 16-bit value values(i) throughout.
     */
    public static byte[][] samples(int count, int size, java.util.function.IntUnaryOperator values) {
        byte[][] samples = new byte[count][size];
        for (int i = 0; i < count; i++) {
            int value = values.applyAsInt(i);
            for (int b = 0; b < size; b += 2) {
                samples[i][b] = (byte) value;
                samples[i][b + 1] = (byte) (value >> 8);
            }
        }
        return samples;
    }

    /**
     * A MediaExtractor serving the tracks registered for a Uri: sample i at i * stepUs, all sync.
     */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private static final Map<String, List<Object[]>> files = new HashMap<>();
        private List<Object[]> tracks = new ArrayList<>();
        private int selected = -1;
        private int index;

        public static void addTrack(Uri uri, MediaFormat format, long stepUs, byte[][] samples) {
            files.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(new Object[]{format, stepUs, samples});
        }

        /** Tests call it after each test: Robolectric resets only its own shadows. */
        public static void reset() {
            files.clear();
        }

        private byte[][] current() {
            return (byte[][]) tracks.get(selected)[2];
        }

        private long step() {
            return (Long) tracks.get(selected)[1];
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
            tracks = files.getOrDefault(uri.toString(), new ArrayList<>());
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int i) {
            return (MediaFormat) tracks.get(i)[0];
        }

        @Implementation
        protected void selectTrack(int i) {
            selected = i;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return selected < 0 || index >= current().length ? -1 : selected;
        }

        @Implementation
        protected long getSampleTime() {
            return selected < 0 || index >= current().length ? -1 : index * step();
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (getSampleTime() < 0) return -1;
            byte[] sample = current()[index];
            buffer.position(offset);
            buffer.put(sample);
            return sample.length;
        }

        @Implementation
        protected boolean advance() {
            index++;
            return getSampleTime() >= 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            index = (int) Math.min(current().length, timeUs / step());
        }

        @Implementation
        protected void release() {
        }
    }

    /**
     * Robolectric's muxer opens only paths; this one also writes to a file descriptor.
     */
    @Implements(android.media.MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        @Implementation
        protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
            Map<FileDescriptor, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "fdToStream");
            streams.putIfAbsent(fd, new FileOutputStream(fd));
            return ShadowMediaMuxer.nativeSetup(fd, format);
        }
    }
}
