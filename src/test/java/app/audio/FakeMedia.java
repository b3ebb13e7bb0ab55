package app.audio;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows for what Robolectric's media shadows lack: an extractor whose samples have times
 * (and seek), and a muxer that writes to a file descriptor. What the muxer writes can be read back:
 * the extractor serves a written file's tracks (by its path, for a file or content Uri), and the
 * retriever its duration.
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
        /** Per Uri or written path: {format, stepUs, samples, sample times or null for i * stepUs}. */
        private static final Map<String, List<Object[]>> files = new HashMap<>();
        private List<Object[]> tracks = new ArrayList<>();
        private int selected = -1;
        private int index;

        public static void addTrack(Uri uri, MediaFormat format, long stepUs, byte[][] samples) {
            files.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(new Object[]{format, stepUs, samples, null});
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
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            tracks = files.get(uri.toString());
            if (tracks != null) return;
            if ("file".equals(uri.getScheme())) {
                tracks = files.getOrDefault(new File(uri.getPath()).getCanonicalPath(), new ArrayList<>());
            } else try (android.os.ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                tracks = files.getOrDefault(pathOf(fd.getFileDescriptor()), new ArrayList<>());
            }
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

        private long[] times() {
            return (long[]) tracks.get(selected)[3];
        }

        @Implementation
        protected long getSampleTime() {
            return selected < 0 || index >= current().length ? -1 : times() != null ? times()[index] : index * step();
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
            if (times() == null) return;
            index = 0;
            while (index + 1 < times().length && times()[index + 1] <= timeUs) index++;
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
        /** Per muxer: its file's path, then per track {format, samples, times}. */
        private static final Map<Long, List<Object>> written = new HashMap<>();

        @Implementation
        protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
            Map<FileDescriptor, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "fdToStream");
            streams.putIfAbsent(fd, new FileOutputStream(fd));
            long muxer = ShadowMediaMuxer.nativeSetup(fd, format);
            written.put(muxer, new ArrayList<>(List.of(pathOf(fd))));
            return muxer;
        }

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Integer) format.setInteger(keys[i], (Integer) values[i]);
                else if (values[i] instanceof Long) format.setLong(keys[i], (Long) values[i]);
                else if (values[i] instanceof Float) format.setFloat(keys[i], (Float) values[i]);
                else if (values[i] instanceof String) format.setString(keys[i], (String) values[i]);
                else if (values[i] instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) values[i]);
            }
            written.get(muxer).add(new Object[]{format, new ArrayList<byte[]>(), new ArrayList<Long>()});
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @SuppressWarnings("unchecked")
        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
            // an empty (end of stream) sample is no sample of the file
            if (size == 0) return;
            Object[] record = (Object[]) written.get(muxer).get(track + 1);
            byte[] sample = new byte[size];
            buffer.duplicate().position(offset).get(sample);
            ((List<byte[]>) record[1]).add(sample);
            ((List<Long>) record[2]).add(timeUs);
        }

        /** The written tracks become readable under the file's path, with a duration of the last time plus a step. */
        @SuppressWarnings("unchecked")
        @Implementation
        protected static void nativeStop(long muxer) {
            ShadowMediaMuxer.nativeStop(muxer);
            List<Object> record = written.remove(muxer);
            String path = (String) record.get(0);
            List<Object[]> tracks = new ArrayList<>();
            long durationUs = 0;
            for (Object o : record.subList(1, record.size())) {
                Object[] track = (Object[]) o;
                List<Long> times = (List<Long>) track[2];
                long[] t = times.stream().mapToLong(Long::longValue).toArray();
                long step = t.length > 1 ? t[1] - t[0] : 1;
                MediaFormat format = (MediaFormat) track[0];
                format.setLong(MediaFormat.KEY_DURATION, t.length > 0 ? t[t.length - 1] + step : 0);
                durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                tracks.add(new Object[]{format, Math.max(step, 1), ((List<byte[]>) track[1]).toArray(new byte[0][]), t});
            }
            Extractor.files.put(path, tracks);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path))),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        }
    }

    /** The path that an open file descriptor stands for (Linux: its /proc/self/fd link). */
    static String pathOf(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toFile().getCanonicalPath();
    }
}
