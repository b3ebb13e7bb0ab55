package media;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import callbacks.ExportListener;
import composer.VideoComposer;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import app.filter.FilterChain;
import app.filter.GlFilter;
import render.FillMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoProcessor {
    VideoProcessor(Context context) {
        this.context = context;
    }

    private final Context context;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private long[] endTimes;
    private long[] startTimes;
    private Size size;
    private float[] volumes;
    private boolean[] mutedFlags, mutedTailFlags;
    private float progressOffset = 0f;
    private int frameRate = 25;
    private VideoComposer transcoder;
    private Uri[] uris;
    private GlFilter[] filters;
    private FilterChain filterChain;
    private ExportListener callback;


    private void deleteFiles(Uri... uris) {
        if (uris == null) return;
        for (Uri uri : uris) {
            if (uri != null && !uri.equals("")) {
                StorageManager2.getInstance2().deleteMediaFile(context, uri);
            }
        }
    }

    private VideoComposer buildTranscoder(Uri outputUri) {
        float scaleProgress = 1f - progressOffset;
        return new VideoComposer(context, uris, outputUri)
                .size(size.getWidth(), size.getHeight())
                .trim(startTimes, endTimes)
                .volumes(volumes)
                .frameRate(frameRate)
                .filters(filters)
                .fillMode(FillMode.NONE)
                .audioEnabled(true)
                .listener(new VideoComposer.ExtractionListener() {
                    @Override
                    public void onProgress(double progress) {
                        if (callback != null)
                            callback.onProgress(progress * scaleProgress + progressOffset);
                    }

                    @Override
                    public void onError(Exception e) {
                        deleteFiles();
                        if (callback != null)
                            callback.onError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null)
                            callback.onComplete(outputUri);
                    }

                    @Override
                    public void onCanceled() {
                        deleteFiles();
                        if (callback != null)
                            callback.onCancel();
                    }
                }).start();
    }

    private void startTranscode(Uri outputUri) {
        transcoder = buildTranscoder(outputUri);
    }

    private void prepareInputs() {
        if (VideoEditSession.getInstance3().isMirrored()) {
            //Set File paths
            uris = new Uri[]{
                    VideoEditSession.getInstance3().getSourceUri(),
                    VideoEditSession.getInstance3().getSourceUri()
            };
            //Set Start Time
            startTimes = new long[]{
                    0, VideoEditSession.getInstance3().getEndPosition()
            };
            //Set End Time
            endTimes = new long[]{
                    VideoEditSession.getInstance3().getStartOffset(), VideoEditSession.getInstance3().getDurationValue()
            };
            //Set Volume
            volumes = new float[]{
                    VideoEditSession.getInstance3().getVolume(),
                    VideoEditSession.getInstance3().getVolume()
            };
            //Set Mute
            mutedFlags = new boolean[]{
                    VideoEditSession.getInstance3().isAudioEnabled(),
                    false
            };
            // set Preview Mode
            mutedTailFlags = new boolean[]{
                    false,
                    VideoEditSession.getInstance3().isPreviewEnabled()
            };
            // Set Filters
            filters = new GlFilter[]{
                    filterChain,
                    filterChain,
            };
        } else {
            //Set File paths
            uris = new Uri[]{
                    VideoEditSession.getInstance3().getSourceUri()
            };
            //Set Start Time
            startTimes = new long[]{
                    VideoEditSession.getInstance3().getStartOffset()
            };
            //Set End Time
            endTimes = new long[]{VideoEditSession.getInstance3().getEndPosition()
            };
            //Set Volume
            volumes = new float[]{
                    VideoEditSession.getInstance3().getVolume()
            };
            //Set Mute
            mutedFlags = new boolean[]{
                    VideoEditSession.getInstance3().isAudioEnabled()
            };
            // Set Preview Mode
            mutedTailFlags = new boolean[]{
                    VideoEditSession.getInstance3().isPreviewEnabled()
            };
            // Set Filters
            filters = new GlFilter[]{
                    filterChain
            };
        }
    }

    public void cancel() {
        transcoder.cancel();
    }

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
        private int frameRate = 25;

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
