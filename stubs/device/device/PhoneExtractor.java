// Stand-in for the phone's media extractor (android.media.MediaExtractor), a device: not the real
// one. Under Robolectric (whose extractor serves only tracks a test registers) it reads a file's
// tracks as the phone would: the videos and audio of PhoneMedia's media.txt (their tracks made from
// what it says), what PhoneMuxer wrote and PhoneMicrophone recorded (kept here under the file's path
// while the file stays as written), and a WAV file from its own header (16-bit PCM, as the phone's
// WAV extractor gives it). Samples have times, sync flags and seek; a file it can't read throws.
// The AAC and MP3 frames of the phone's own files are placeholders of a few bytes ("PF", channels,
// PCM frames, level); the phone's AAC and MP3 decoders turn each into that much 16-bit PCM of that
// level (Robolectric's codecs copy their input), and pass anything else (e.g. what Robolectric's
// encoders made, which is PCM) through.
package device;

import android.app.Application;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class PhoneExtractor {

    /** A track of a file: its format, and sample i at times[i] holding samples(i), a sync sample where sync(i). */
    public static final class Track {
        final MediaFormat format;
        final long[] times;
        final IntFunction<byte[]> samples;
        final IntPredicate sync;

        public Track(MediaFormat format, long[] times, IntFunction<byte[]> samples, IntPredicate sync) {
            this.format = format;
            this.times = times;
            this.samples = samples;
            this.sync = sync;
        }

        /** Where the track ends: its last sample's time plus the step before it. */
        long endUs() {
            int n = times.length;
            return n == 0 ? 0 : times[n - 1] + (n > 1 ? times[n - 1] - times[n - 2] : 1);
        }
    }

    /** What the phone reads from a file: its tracks and what the retriever tells of it. */
    static final class Media {
        final List<Track> tracks;
        final Map<Integer, String> metadata;
        long length, modified;

        Media(List<Track> tracks, Map<Integer, String> metadata) {
            this.tracks = tracks;
            this.metadata = metadata;
        }
    }

    /** Per test (application): the files the phone knows by their path, and the tracks tests gave a Uri. */
    private static Application owner;
    private static final Map<String, Media> files = new HashMap<>();
    private static final Map<String, List<Track>> given = new HashMap<>();

    private static void sameTest() {
        if (owner == RuntimeEnvironment.getApplication()) return;
        owner = RuntimeEnvironment.getApplication();
        files.clear();
        given.clear();
        // the phone's audio decoders (Robolectric forgets them after each test)
        ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(8192, 1152 * 8 * 2, PhoneExtractor::decode);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, decoder);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, decoder);
    }

    /** A compressed audio frame of the phone's files: it decodes to frames PCM frames of channels at level. */
    static byte[] audioFrame(int channels, int frames, int level) {
        return new byte[]{'P', 'F', (byte) channels, 0, (byte) frames, (byte) (frames >> 8), (byte) level, (byte) (level >> 8)};
    }

    private static void decode(ByteBuffer in, ByteBuffer out) {
        int at = in.position();
        if (in.remaining() != 8 || in.get(at) != 'P' || in.get(at + 1) != 'F') {
            out.put(in);
            return;
        }
        int samples = in.get(at + 2) * ((in.get(at + 4) & 0xFF) | (in.get(at + 5) & 0xFF) << 8);
        for (int i = 0; i < samples; i++) out.put(in.get(at + 6)).put(in.get(at + 7));
    }

    /** The file holds these tracks (as it is now: a later change of the file makes it unknown). */
    static synchronized void know(File file, Media media) {
        sameTest();
        media.length = file.length();
        media.modified = file.lastModified();
        try {
            files.put(file.getCanonicalPath(), media);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A test's own track for a Uri, sample i at i * stepUs (the Uri's file, if any, is not read). */
    public static synchronized void addTrack(Uri uri, MediaFormat format, long stepUs, byte[][] samples) {
        sameTest();
        long[] times = new long[samples.length];
        for (int i = 0; i < times.length; i++) times[i] = i * stepUs;
        given.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(new Track(format, times, i -> samples[i], i -> true));
    }

    /** 16-bit PCM (audio/raw) of that rate, channels and duration. */
    public static MediaFormat pcm(int sampleRate, int channels, long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    /** count samples of size bytes, sample i holding the 16-bit value values(i) throughout. */
    public static byte[][] samples(int count, int size, IntUnaryOperator values) {
        byte[][] samples = new byte[count][];
        for (int i = 0; i < count; i++) samples[i] = sample(size, values.applyAsInt(i));
        return samples;
    }

    static byte[] sample(int size, int value) {
        byte[] sample = new byte[size];
        for (int b = 0; b + 1 < size; b += 2) {
            sample[b] = (byte) value;
            sample[b + 1] = (byte) (value >> 8);
        }
        return sample;
    }

    /** Times of count samples, one every unitUs / perUnit (e.g. 1 s / 30 for 30 frames a second). */
    static long[] times(long count, long unitUs, long perUnit) {
        long[] times = new long[(int) count];
        for (int i = 0; i < times.length; i++) times[i] = i * unitUs / perUnit;
        return times;
    }

    /** The file that a source (content or file Uri, or path) names; null if none can be opened. */
    static File fileOf(String source) {
        try {
            if (source.startsWith("content:")) {
                Context context = RuntimeEnvironment.getApplication();
                try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.parse(source), "r")) {
                    return new File(pathOf(fd.getFileDescriptor()));
                }
            }
            if (source.startsWith("file:")) return new File(Uri.parse(source).getPath()).getCanonicalFile();
            if (source.startsWith("/")) return new File(source).getCanonicalFile();
        } catch (IOException | RuntimeException e) {
            // not there, or not to be opened: the phone reads nothing
        }
        return null;
    }

    /** The path that an open file descriptor stands for (Linux: its /proc/self/fd link). */
    static String pathOf(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toFile().getCanonicalPath();
    }

    /** What the phone reads from the source's file: null when it is not there or holds nothing it can read. */
    static Media read(String source) {
        File file = fileOf(source);
        if (file == null || !file.isFile()) return null;
        synchronized (PhoneExtractor.class) {
            sameTest();
            Media known = files.get(file.getAbsolutePath());
            if (known != null && known.length == file.length() && known.modified == file.lastModified()) return known;
        }
        try {
            return wav(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** A RIFF/WAVE file's PCM as the phone's WAV extractor gives it: 16-bit, in samples of 1024 frames. */
    private static Media wav(File file) throws IOException {
        int channels = 0, rate = 0, bits = 0;
        long dataAt = -1, dataSize = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (in.read(head) < 12 || !new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) return null;
            byte[] chunk = new byte[8];
            while (in.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                long next = in.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int tag = f.getShort(0) & 0xFFFF;
                    if (tag != 1 && tag != 0xFFFE) return null; // only integer PCM
                    channels = f.getShort(2);
                    rate = f.getInt(4);
                    bits = f.getShort(14);
                } else if (id.equals("data")) {
                    dataAt = in.getFilePointer();
                    dataSize = Math.min(size, in.length() - dataAt);
                    break;
                }
                in.seek(next);
            }
        }
        if (dataAt < 0 || channels <= 0 || rate <= 0 || bits % 8 != 0 || bits == 0) return null;
        int frameBytes = channels * bits / 8, perSample = 1024;
        long frames = dataSize / frameBytes;
        long durationUs = frames * 1_000_000 / rate;
        long at = dataAt;
        int width = bits / 8;
        IntFunction<byte[]> samples = i -> {
            int count = (int) Math.min(perSample, frames - (long) i * perSample);
            byte[] raw = new byte[count * frameBytes];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(at + (long) i * perSample * frameBytes);
                in.readFully(raw);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (width == 2) return raw;
            // 8-bit unsigned to 16-bit signed; wider samples keep their top 16 bits
            byte[] pcm = new byte[raw.length / width * 2];
            for (int s = 0; s < pcm.length / 2; s++) {
                int value = width == 1 ? ((raw[s] & 0xFF) - 128) << 8 : (raw[s * width + width - 1] << 8) | (raw[s * width + width - 2] & 0xFF);
                pcm[2 * s] = (byte) value;
                pcm[2 * s + 1] = (byte) (value >> 8);
            }
            return pcm;
        };
        Track track = new Track(pcm(rate, channels, durationUs), times((frames + perSample - 1) / perSample, perSample * 1_000_000L, rate),
                samples, i -> true);
        Map<Integer, String> metadata = new HashMap<>();
        metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "1");
        metadata.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf((long) rate * frameBytes * 8));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(rate));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_BITS_PER_SAMPLE, String.valueOf(bits));
        return new Media(List.of(track), metadata);
    }

    // --- the extractor

    private List<Track> tracks = List.of();
    private int selected = -1;
    private int index;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(uri.toString());
    }

    @Implementation
    protected void setDataSource(String source, Map<String, String> headers) throws IOException {
        setDataSource(source);
    }

    @Implementation
    protected void setDataSource(String source) throws IOException {
        synchronized (PhoneExtractor.class) {
            sameTest();
            List<Track> own = given.get(source);
            if (own != null) {
                tracks = own;
                return;
            }
        }
        Media media = read(source);
        if (media == null) throw new IOException("Failed to instantiate extractor.");
        tracks = media.tracks;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int i) {
        return new MediaFormat(tracks.get(i).format);
    }

    @Implementation
    protected void selectTrack(int i) {
        selected = i;
        index = 0;
    }

    @Implementation
    protected void unselectTrack(int i) {
        if (selected == i) selected = -1;
    }

    private Track current() {
        return selected < 0 || index >= tracks.get(selected).times.length ? null : tracks.get(selected);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current() == null ? -1 : selected;
    }

    @Implementation
    protected long getSampleTime() {
        return current() == null ? -1 : current().times[index];
    }

    @Implementation
    protected int getSampleFlags() {
        return current() == null ? -1 : current().sync.test(index) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        return current() == null ? -1 : current().samples.apply(index).length;
    }

    /** Puts the sample at offset (room up to the buffer's capacity); the buffer then spans it, as on the phone. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (current() == null) return -1;
        byte[] sample = current().samples.apply(index);
        ByteBuffer room = buffer.duplicate();
        room.limit(room.capacity()).position(offset);
        room.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        index++;
        return current() != null;
    }

    /** To the sync sample at or before timeUs (SEEK_TO_PREVIOUS_SYNC), after it (NEXT) or the closer (CLOSEST). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected < 0) return;
        Track track = tracks.get(selected);
        int at = Arrays.binarySearch(track.times, timeUs);
        at = at >= 0 ? at : Math.max(0, -at - 2);
        int before = at, after = at;
        while (before > 0 && !track.sync.test(before)) before--;
        while (after < track.times.length && !track.sync.test(after)) after++;
        if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || after >= track.times.length) index = before;
        else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) index = after;
        else index = timeUs - track.times[before] <= track.times[after] - timeUs ? before : after;
    }

    @Implementation
    protected void release() {
        tracks = List.of();
        selected = -1;
    }
}
