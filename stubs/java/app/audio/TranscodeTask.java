/*
 * Stand-in for the app's video engine, TranscodeTask (the class that also stood as
 * composer.VideoComposer). The decode -> GL -> encode pipeline behind it is a renderer and is not
 * rebuilt: this copies the chosen time range of each input's tracks, one range after another, to
 * the output with MediaExtractor and MediaMuxer, without re-encoding, so the output size,
 * transform mode, volumes and frame rate are taken but not applied. It reports progress from the
 * presentation times and ends with onComplete, onError or onCanceled, on its own thread.
 */
package app.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filter.GlFilter;
import app.video.TransformMode;

public class TranscodeTask {
    public interface ExtractionListener {
        void onProgress(double progress);

        void onError(Exception e);

        void onComplete();

        void onCanceled();
    }

    private final Context context;
    private final Uri[] inputs;
    private final Uri output;
    private long[] startMs;
    private long[] endMs;
    /**
     * Read for the audio in place of the inputs' own audio, when set.
     */
    Uri audioSource;
    boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private ExtractionListener listener;
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private double reported = 0;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TranscodeTask(Context context, Uri input, Uri output) {
        this(context, new Uri[]{input}, output);
    }

    public TranscodeTask(Context context, Uri[] inputs, Uri output) {
        this.context = context;
        this.inputs = inputs;
        this.output = output;
    }

    /**
     * Taken but not applied: the copy keeps the input's size.
     */
    public TranscodeTask setOutputSize(int width, int height) {
        return this;
    }

    /**
     * Taken but not applied: the copy keeps the picture as it is.
     */
    public TranscodeTask setTransformMode(TransformMode mode) {
        return this;
    }

    /**
     * Taken but not applied: the audio samples are copied as they are.
     */
    public TranscodeTask volumes(float[] volumes) {
        return this;
    }

    /**
     * Whether each input's audio fades in at its start and out at its end. Taken but not applied:
     * the audio samples are copied as they are.
     */
    public TranscodeTask fades(boolean[] fadeIn, boolean[] fadeOut) {
        return this;
    }

    /**
     * Taken but not applied: the copy keeps the input's frames.
     */
    public TranscodeTask frameRate(int frameRate) {
        return this;
    }

    /**
     * Taken but not applied: drawing the filters is the renderer's work.
     */
    public TranscodeTask filters(GlFilter[] filters) {
        return this;
    }

    /**
     * The range of the (single) input to keep, in milliseconds; an end of 0 or less keeps the rest.
     */
    public TranscodeTask setTrimRange(long startMs, long endMs) {
        return trim(new long[]{startMs}, new long[]{endMs});
    }

    /**
     * The range of each input to keep, in milliseconds.
     */
    public TranscodeTask trim(long[] startMs, long[] endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        return this;
    }

    public TranscodeTask audioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    public TranscodeTask setListener(ExtractionListener listener) {
        this.listener = listener;
        return this;
    }

    public TranscodeTask start() {
        executor.execute(this::copy);
        executor.shutdown();
        return this;
    }

    public void cancel() {
        canceled.set(true);
    }

    private MediaExtractor openTrack(Uri uri, String kind) throws java.io.IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(kind)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        return null;
    }

    private void copy() {
        ParcelFileDescriptor fd = null;
        MediaMuxer muxer = null;
        List<MediaExtractor> open = new ArrayList<>();
        try {
            // per input: the video track, then the audio track (null where there is none)
            MediaExtractor[][] tracks = new MediaExtractor[inputs.length][2];
            long totalUs = 0;
            for (int i = 0; i < inputs.length; i++) {
                if (videoEnabled) tracks[i][0] = openTrack(inputs[i], "video/");
                if (audioEnabled) tracks[i][1] = openTrack(audioSource != null ? audioSource : inputs[i], "audio/");
                long rangeUs = 0;
                for (MediaExtractor track : tracks[i]) {
                    if (track == null) continue;
                    open.add(track);
                    MediaFormat format = track.getTrackFormat(track.getSampleTrackIndex());
                    long end = endUs(i);
                    if (end == Long.MAX_VALUE && format.containsKey(MediaFormat.KEY_DURATION))
                        end = format.getLong(MediaFormat.KEY_DURATION);
                    if (end != Long.MAX_VALUE) rangeUs = Math.max(rangeUs, end - startUs(i));
                }
                totalUs += rangeUs;
            }
            int[] muxerTracks = {-1, -1};
            fd = context.getContentResolver().openFileDescriptor(output, "rwt");
            muxer = new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int k = 0; k < 2; k++) {
                MediaExtractor track = tracks[0][k];
                if (track == null) continue;
                MediaFormat format = track.getTrackFormat(track.getSampleTrackIndex());
                if (k == 0 && format.containsKey(MediaFormat.KEY_ROTATION))
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                muxerTracks[k] = muxer.addTrack(format);
            }
            if (muxerTracks[0] < 0 && muxerTracks[1] < 0)
                throw new IllegalArgumentException("No track to copy from " + inputs[0]);
            muxer.start();
            long offsetUs = 0;
            for (int i = 0; i < inputs.length && !canceled.get(); i++) {
                offsetUs = copyRange(muxer, tracks[i], muxerTracks, i, offsetUs, totalUs);
            }
            if (canceled.get()) {
                if (listener != null) listener.onCanceled();
                return;
            }
            muxer.stop();
            if (listener != null) listener.onComplete();
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        } finally {
            for (MediaExtractor extractor : open) extractor.release();
            try {
                if (muxer != null) muxer.release();
                if (fd != null) fd.close();
            } catch (Exception ignored) {
            }
        }
    }

    private long startUs(int input) {
        return startMs != null ? startMs[input] * 1000 : 0;
    }

    private long endUs(int input) {
        return endMs != null && endMs[input] > 0 ? endMs[input] * 1000 : Long.MAX_VALUE;
    }

    /**
     * Copies the input's samples in time order from its range's start (a video track from the sync
     * frame before it) to its end, shifted to follow offsetUs; returns the offset after them.
     */
    private long copyRange(MediaMuxer muxer, MediaExtractor[] tracks, int[] muxerTracks, int input,
                           long offsetUs, long totalUs) {
        long baseUs = Long.MAX_VALUE;
        for (MediaExtractor track : tracks) {
            if (track == null) continue;
            track.seekTo(startUs(input), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (track.getSampleTime() >= 0) baseUs = Math.min(baseUs, track.getSampleTime());
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long nextOffsetUs = offsetUs;
        while (!canceled.get()) {
            int next = -1;
            for (int k = 0; k < tracks.length; k++) {
                if (tracks[k] == null || muxerTracks[k] < 0) continue;
                long time = tracks[k].getSampleTime();
                if (time < 0 || time >= endUs(input)) continue;
                if (next < 0 || time < tracks[next].getSampleTime()) next = k;
            }
            if (next < 0) break;
            MediaExtractor track = tracks[next];
            buffer.clear();
            int size = track.readSampleData(buffer, 0);
            if (size < 0) break;
            buffer.position(0);
            buffer.limit(size);
            long timeUs = offsetUs + track.getSampleTime() - baseUs;
            int flags = (track.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, timeUs, flags);
            muxer.writeSampleData(muxerTracks[next], buffer, info);
            nextOffsetUs = Math.max(nextOffsetUs, timeUs + 1);
            track.advance();
            double progress = totalUs > 0 ? Math.min(1.0, (double) timeUs / totalUs) : 0;
            if (listener != null && progress >= reported + 0.01) {
                reported = progress;
                listener.onProgress(progress);
            }
        }
        return nextOffsetUs;
    }

    public static class VideoAudioExtractor extends TranscodeTask {
        /**
         * Writes the source's audio track between startMs and endMs to out.
         */
        public VideoAudioExtractor(Context context, Uri source, Uri out, long startMs, long endMs) {
            super(context, new Uri[]{source}, out);
            videoEnabled = false;
            trim(new long[]{startMs}, new long[]{endMs});
        }

        /**
         * Writes the video's video track with the audio file's audio track in place of its own. The
         * last argument is a setting of the rendering pipeline that the copy has no use for.
         */
        public VideoAudioExtractor(Context context, Uri video, Uri audio, Uri out, int mode) {
            super(context, new Uri[]{video}, out);
            audioSource = audio;
        }

        @Override
        public VideoAudioExtractor setListener(ExtractionListener listener) {
            super.setListener(listener);
            return this;
        }
    }
}
