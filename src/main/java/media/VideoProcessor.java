/*
 * Renders the edited video from the session's source into a given URI with the audio module's
 * TranscodeTask. start() records the size, filter chain and callback, turns session state into
 * parallel per-segment arrays (URIs, trim times, volumes, fade flags and filters), then builds and
 * starts the transcoder on a pooled thread. Transcoder events go to the ExportListener, and the
 * output is deleted on error or cancel. The volatile canceled flag and transcoder field let
 * cancel() on another thread reach a transcoder that may not exist yet.
 */
package media;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import app.audio.TranscodeTask;
import app.video.TransformMode;
import callbacks.ExportListener;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import app.filter.FilterChain;
import app.filter.GlFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoProcessor {
    VideoProcessor(Context context) {
        this.context = context;
    }

    private final Context context;
    /**
     * Each processor has its own cached pool; start() submits one task to it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * These arrays are filled together by prepareInputs, index i of each describing the same
     * segment.
     */
    private long[] endTimes;
    private long[] startTimes;
    private Size size;
    private float[] volumes;
    private boolean[] mutedFlags, mutedTailFlags;
    /**
     * Share of overall progress already used before this render; it stays 0 here, so progress
     * passes through unchanged.
     */
    private float progressOffset = 0f;
    private int frameRate = 25;
    /**
     * Written on the pool thread and read by cancel() on the caller's thread, hence volatile.
     */
    private volatile TranscodeTask transcoder;
    private volatile boolean canceled;
    private Uri[] uris;
    private GlFilter[] filters;
    private FilterChain filterChain;
    private ExportListener callback;


    /**
     * A null array and null entries are skipped; each remaining URI is removed through
     * StorageManager2.
     */
    private void deleteFiles(Uri... uris) {
        if (uris == null) return;
        for (Uri uri : uris) {
            if (uri != null && !uri.equals("")) {
                StorageManager2.getInstance2().deleteMediaFile(context, uri);
            }
        }
    }

    /**
     * Builds, configures and starts the transcoder before returning it. Progress is rescaled to
     * the remaining share: with an offset of 0.2, 0.5 maps to 0.5 × 0.8 + 0.2 = 0.6, and at the
     * default 0 it is unchanged.
     */
    private TranscodeTask buildTranscoder(Uri outputUri) {
        float scaleProgress = 1f - progressOffset;
        return new TranscodeTask(context, uris, outputUri)
                .setOutputSize(size.getWidth(), size.getHeight())
                .trim(startTimes, endTimes)
                .volumes(volumes)
                .fades(mutedFlags, mutedTailFlags)
                .frameRate(frameRate)
                .filters(filters)
                .setTransformMode(TransformMode.NONE)
                .audioEnabled(true)
                .setListener(new TranscodeTask.ExtractionListener() {
                    @Override
                    public void onProgress(double progress) {
                        if (callback != null)
                            callback.onProgress(progress * scaleProgress + progressOffset);
                    }

                    // The partial output is removed before the callback sees the error.
                    @Override
                    public void onError(Exception e) {
                        deleteFiles(outputUri);
                        if (callback != null)
                            callback.onError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null)
                            callback.onComplete(outputUri);
                    }

                    // Cancellation also removes the partial output.
                    @Override
                    public void onCanceled() {
                        deleteFiles(outputUri);
                        if (callback != null)
                            callback.onCancel();
                    }
                }).start();
    }

    private void startTranscode(Uri outputUri) {
        transcoder = buildTranscoder(outputUri);
        // A cancel that came before the transcoder was set is passed on now.
        if (canceled) transcoder.cancel();
    }

    private void prepareInputs() {
        // Cut mode removes the span between start and end: two segments of the same source cover 0
        // to start and end to duration, so start 3000, end 7000 and duration 10000 keep 0–3000 and
        // 7000–10000. Fade-in applies only to the first segment and fade-out only to the last, and
        // each segment gets the same filterChain, usable as a GlFilter. Otherwise one segment
        // covers start to end.
        if (VideoEditSession.getInstance().isCut()) {
            //Set File paths
            uris = new Uri[]{
                    VideoEditSession.getInstance().getSourceUri(),
                    VideoEditSession.getInstance().getSourceUri()
            };
            //Set Start Time
            startTimes = new long[]{
                    0, VideoEditSession.getInstance().getEndTime()
            };
            //Set End Time
            endTimes = new long[]{
                    VideoEditSession.getInstance().getStartTime(), VideoEditSession.getInstance().getDurationValue()
            };
            //Set Volume
            volumes = new float[]{
                    VideoEditSession.getInstance().getVideoVolume(),
                    VideoEditSession.getInstance().getVideoVolume()
            };
            //Set Mute
            mutedFlags = new boolean[]{
                    VideoEditSession.getInstance().isFadeIn(),
                    false
            };
            // set Preview Mode
            mutedTailFlags = new boolean[]{
                    false,
                    VideoEditSession.getInstance().isFadeOut()
            };
            // Set Filters
            filters = new GlFilter[]{
                    filterChain,
                    filterChain,
            };
        } else {
            //Set File paths
            uris = new Uri[]{
                    VideoEditSession.getInstance().getSourceUri()
            };
            //Set Start Time
            startTimes = new long[]{
                    VideoEditSession.getInstance().getStartTime()
            };
            //Set End Time
            endTimes = new long[]{VideoEditSession.getInstance().getEndTime()
            };
            //Set Volume
            volumes = new float[]{
                    VideoEditSession.getInstance().getVideoVolume()
            };
            //Set Mute
            mutedFlags = new boolean[]{
                    VideoEditSession.getInstance().isFadeIn()
            };
            // Set Preview Mode
            mutedTailFlags = new boolean[]{
                    VideoEditSession.getInstance().isFadeOut()
            };
            // Set Filters
            filters = new GlFilter[]{
                    filterChain
            };
        }
    }

    /**
     * Setting the flag before checking transcoder means a cancel during startup is not lost.
     */
    public void cancel() {
        canceled = true;
        if (transcoder != null) transcoder.cancel();
    }

    /**
     * filterChain must be stored before prepareInputs copies it into filters. Returns at once;
     * rendering runs on the pool thread and reports through callback.
     */
    public void start(Size size,
                      FilterChain filterChain,
                      Uri outputUri,
                      ExportListener callback) {
        this.callback = callback;
        this.size = size;
        this.filterChain = filterChain;
        prepareInputs();
        executor.submit(() -> startTranscode(outputUri));
    }


    public static class VideoProcessorBuilder {
        private VideoProcessorBuilder() {
        }

        private Context context;
        /**
         * Frame rate used when setFrameRate is never called.
         */
        private int frameRate = 25;

        /**
         * A null context is rejected here, before any processor is built.
         */
        public static VideoProcessorBuilder forContext(Context context) {
            if (context != null) {
                VideoProcessorBuilder builder = new VideoProcessorBuilder();
                builder.context = context;
                return builder;
            } else {
                throw new IllegalArgumentException("Context can not be null");
            }
        }

        public VideoProcessor build() {
            VideoProcessor processor = new VideoProcessor(context);
            processor.frameRate = frameRate;
            return processor;
        }

        public VideoProcessorBuilder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }
    }
}
