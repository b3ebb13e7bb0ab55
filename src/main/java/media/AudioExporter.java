/*
 * Exports an edited video in up to four stages and reports one combined progress value. start()
 * renders the video through VideoProcessor; if the session has no external audio, that render goes
 * straight to the media-store output and the job ends there. Otherwise the render goes to a temp
 * file, a MediaComposer pass mixes the session's external audio with it, a second pass applies the
 * session's fade flags to the mix, and TranscodeTask combines the rendered video with the faded
 * audio into the media-store output. Each stage reports back through this object's own onProgress
 * and onComplete, and the stage field decides how each callback is handled. Every stage after the
 * render is posted to the main looper rather than run inside the previous stage's callback.
 */
package media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import app.audio.trim.MediaComposer;
import blur.BlurManager;
import callbacks.ExportListener;
import app.export.ExportCallback;
import app.media5.MediaUriUtils;
import app.media5.StorageManager2;
import app.media5.VideoEditSession;
import app.filter.FilterChain;
import app.filter.GlFilter;
import app.filter.TransformFilter;

import com.galdafen.audiocomposition.Exceptions.FileFormatNotSupportedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioExporter implements ExportCallback, ExportListener {
    /**
     * Stage codes in run order are VIDEO 0, MIX 1, FADE 2 and TRANSCODE 3; onProgress, onComplete
     * and cancel all switch on the current value.
     */
    private final int STAGE_TRANSCODE = 3;
    private final int STAGE_VIDEO = 0;
    private final int STAGE_MIX = 1;
    private final int STAGE_FADE = 2;
    private int stage = STAGE_VIDEO;
    private VideoProcessor videoProcessor;
    private int fps;
    private Size outputSize;
    private TranscodeTask transcodeTask;
    private String fileName;
    /**
     * MediaComposer of the current mix or fade pass; each pass creates a new one, and it is
     * released before the transcode or on abort.
     */
    private MediaComposer exporter;
    private Uri inputUri;
    private Uri outputUri;
    /**
     * Render target used only when external audio is set; the render reports this same URI on
     * completion, so it also becomes inputUri, and deleting tempUri removes the rendered
     * intermediate.
     */
    private Uri tempUri;
    private Uri mixUri;
    private Uri fadedUri;
    private Size inputSize;
    private FilterChain filterChain;
    private ExportListener listener;
    private Context context;
    /**
     * Share of overall progress given to each stage; the four weights add up to 1.0 (0.6 + 0.25 +
     * 0.10 + 0.05).
     */
    private float videoWeight = 0.6f;
    private float mixWeight = 0.25f;
    private float fadeWeight = 0.10f;
    private float transcodeWeight = 0.05f;
    /**
     * Sum of the weights of finished stages: 0 while rendering, 0.6 during the mix, 0.85 during
     * fades and 0.95 during the transcode.
     */
    private float progressBase = 0.0f;

    public AudioExporter(Context context) {
        this.context = context;
    }

    /**
     * Ends and releases the current mix or fade composer, then runs onCancel, which deletes the
     * output and intermediates and notifies the listener.
     */
    private void abortExport() {
        if (exporter != null) {
            exporter.finishVideo();
            exporter.release();
        }
        this.onCancel();
    }

    /**
     * Places a stage's fraction on the overall scale, e.g. mix progress 0.5 gives 0.6 + 0.25 × 0.5
     * = 0.725.
     */
    private void reportStageProgress(double progress, float weight) {
        if (listener != null) {
            listener.onProgress(progressBase + weight * progress);
            Log.d("myProgress", "updateGenProgress: " + progress);
        }
    }
    /**
     * With external audio the render is only the first 60% of the job, so 0.5 becomes 0.3; without
     * it the render is the whole job and its progress passes through unscaled.
     */
    private void reportVideoProgress(double progress) {
        if (VideoEditSession.getInstance().getAudioUri(context) != null){
            progress = progress * videoWeight;
            Log.d("myProgress", "updateVideoProgress: " + progress);
        }
        if (listener != null) listener.onProgress(progress);
    }

    /**
     * Removes intermediates, then reports the stored outputUri, the media-store entry created in
     * start(), to the listener.
     */
    private void finishExport(Uri outputUri) {
        deleteTempFiles();
        if (listener != null) listener.onComplete(this.outputUri);
    }

    /**
     * Each intermediate is deleted only if its stage produced one, so this can run after a failure
     * or cancel at any stage.
     */
    private void deleteTempFiles() {
        if (mixUri != null) {
            StorageManager2.getInstance2().deleteMediaFile(context, mixUri);
        }
        if (tempUri != null){
            StorageManager2.getInstance2().deleteMediaFile(context, tempUri);
        }
        if (fadedUri != null) {
            StorageManager2.getInstance2().deleteMediaFile(context, fadedUri);
        }
    }

    /**
     * Moves to the fade pass; the pass is posted to the main looper instead of starting inside the
     * mix callback.
     */
    private void advanceToFade(Uri mixUri) {
        progressBase = (videoWeight + mixWeight);
        stage = STAGE_FADE;
        new Handler(Looper.getMainLooper()).post(this::exportFades);
    }

    /**
     * Without external audio the render already went to outputUri, so the job finishes here;
     * otherwise the mix pass is queued.
     */
    private void advanceToMix(Uri videoUri) {
        if (VideoEditSession.getInstance().getAudioUri(context) == null) {
            finishExport(videoUri);
        } else {
            progressBase = videoWeight;
            stage = STAGE_MIX;
            new Handler(Looper.getMainLooper()).post(this::exportExternalAudios);
        }
    }

    /**
     * Queues the final transcode of the rendered video (inputUri) with the faded audio; overall
     * progress then starts at 0.95.
     */
    private void advanceToTranscode(Uri inputUri, Uri outputUri) {
        stage = STAGE_TRANSCODE;
        progressBase = (float) (videoWeight + mixWeight + fadeWeight);

        new Handler(Looper.getMainLooper()).post(() -> runTranscode(inputUri, outputUri));
    }
    /**
     * The first clip is the rendered video at the session's video volume with its fade flags; the
     * second is the external audio at its own volume, trimmed to the session's audio start and
     * end.
     */
    private void configureExternalExport() {
        exporter = new MediaComposer(context, StorageManager2.getInstance2().getTempDir().getPath());
        exporter.addAudioClip(inputUri, VideoEditSession.getInstance().getVideoVolume(), VideoEditSession.getInstance().isFadeIn(),
                VideoEditSession.getInstance().isFadeOut(), 2000,
                false, 0, 0, 1);
        exporter.addClip(VideoEditSession.getInstance().getAudioUri(context), VideoEditSession.getInstance().getAudioVolume(), 0, false, false, 2000,
                true, true, VideoEditSession.getInstance().getAudioStart(), VideoEditSession.getInstance().getAudioEnd());
    }

    /**
     * The fade pass takes the mixed audio at volume 1 and applies the session's fade-in and
     * fade-out flags.
     */
    private void configureFadeExport() {
        exporter = new MediaComposer(context, StorageManager2.getInstance2().getTempDir().getPath());
        exporter.addAudioClip(mixUri, 1, VideoEditSession.getInstance().isFadeIn(),
                VideoEditSession.getInstance().isFadeOut(), 2000,
                false, 0, 0, 1);
    }

    /**
     * The task writes to this.outputUri and reports to this object, so its completion arrives as a
     * STAGE_TRANSCODE onComplete.
     */
    private void runTranscode(Uri inputUri, Uri outputUri) {
        if (exporter != null) {
            exporter.release();
        }

        transcodeTask = new TranscodeTask(context, inputUri, outputUri, this.outputUri, this);

        transcodeTask.start();
    }

    /**
     * Skews by crop offset over video size, scales by crop size over video size with the sign
     * inverted on each mirrored axis (a ratio of 0.5 becomes -0.5), then applies the session's
     * rotation.
     */
    private TransformFilter buildVideoEffect() {
        TransformFilter transformFilter = new TransformFilter();
        transformFilter.rotate(0);
        transformFilter.skew(VideoEditSession.getInstance().getCropX() / VideoEditSession.getInstance().getVideoWidth(),
                VideoEditSession.getInstance().getCropY() / VideoEditSession.getInstance().getVideoHeight());
        float scaleX = VideoEditSession.getInstance().getCropWidth() / VideoEditSession.getInstance().getVideoWidth(),
                scaleY = VideoEditSession.getInstance().getCropHeight() / VideoEditSession.getInstance().getVideoHeight();
        transformFilter.scale(VideoEditSession.getInstance().isFlippedHorizontally() ? scaleX * -1 : scaleX,
                VideoEditSession.getInstance().isFlippedVertically() ? scaleY * -1 : scaleY);
        transformFilter.rotate(VideoEditSession.getInstance().getRotation());
        return transformFilter;
    }

    /**
     * A FileFormatNotSupportedException from setup goes to onError, which deletes the output and
     * intermediates and tells the listener.
     */
    private void exportFades() {
        String filePath = "unsaved_" + System.currentTimeMillis() + "_extAudio";

        try {
            configureFadeExport();
            exporter.setCallback(this);
            exporter.setVideoPath(filePath);
        } catch (FileFormatNotSupportedException e) {
            Log.d("TIKTIK", "exportAudioWithFadeInFadeOut: " + e.getMessage());
            onError(e.getMessage());
        }

    }

    /**
     * Same flow as exportFades but for the mix pass, which combines the rendered video's audio
     * with the external audio.
     */
    private void exportExternalAudios() {
        String filePath = "unsaved_" + System.currentTimeMillis() + "_extAudio";

        try {
            Log.d("TAG", "exportExternalAudios: "+ filePath);
            configureExternalExport();
            exporter.setCallback(this);
            exporter.setVideoPath(filePath);

        } catch (FileFormatNotSupportedException e) {
            Log.d("FAIL", "exportExternalAudios: " + filePath);
            onError(e.getMessage());
        }
    }

    /**
     * The render uses its own scaling; later stages add their weighted share to progressBase.
     */
    @Override
    public void onProgress(double progress) {
        Log.d("myProgress", "onProgress: " + progress);
        switch (stage) {
            case STAGE_VIDEO:
                reportVideoProgress(progress);
                break;
            case STAGE_MIX:
                reportStageProgress(progress, mixWeight);
                break;
            case STAGE_FADE:
                reportStageProgress(progress, fadeWeight);
                break;
            case STAGE_TRANSCODE:
                reportStageProgress(progress, transcodeWeight);
                break;
        }

    }

    /**
     * The float overload is divided by 100 before routing, so 50 becomes 0.5.
     */
    @Override
    public void onProgress(float progress) {
        onProgress(progress / 100.0);
    }

    /**
     * Each stage's result URI is stored for later stages and cleanup before the next stage is
     * started.
     */
    @Override
    public void onComplete(Uri uri) {
        switch (stage) {
            case STAGE_VIDEO:
                // The rendered video is kept because the transcode stage needs it again after the
                // mix and fade passes.
                inputUri = uri;
                advanceToMix(uri);
                break;
            case STAGE_MIX:
                mixUri = uri;
                advanceToFade(uri);
                break;
            case STAGE_FADE:
                fadedUri = uri;
                advanceToTranscode(inputUri, fadedUri);
                break;
            case STAGE_TRANSCODE:
                this.outputUri = uri;
                finishExport(uri);
                break;
        }
    }

    /**
     * A completion with an empty native path is dropped and the stage does not advance; otherwise
     * the path is wrapped as a file URI and handled like onComplete(Uri).
     */
    @Override
    public void onComplete(String outputNativePath, Uri outputUri, String outputFileName) {
        if (!outputNativePath.isEmpty()) {
            onComplete(Uri.fromFile(new File(outputNativePath)));
        }
    }

    /**
     * A failure at any stage removes the media-store output and all intermediates before the
     * listener is told.
     */
    @Override
    public void onError(String errorMsg) {
        StorageManager2.getInstance2().deleteMediaFile(context, outputUri);
        deleteTempFiles();
        if (listener != null) listener.onError(errorMsg);
    }

    /**
     * Requires start() to have run, since videoProcessor is assigned there; render and transcode
     * cancels go to their tasks, while mix and fade passes call onCancel directly through
     * abortExport.
     */
    public void cancel() {
        switch (stage) {
            case STAGE_VIDEO:
                videoProcessor.cancel();
                break;
            case STAGE_MIX:
                abortExport();
                break;
            case STAGE_FADE:
                abortExport();
                break;
            case STAGE_TRANSCODE:
                transcodeTask.cancel();
                break;
        }
    }

    /**
     * outputUri is created before rendering, and onError and onCancel delete it whichever stage is
     * running.
     */
    public void start() {
        stage = STAGE_VIDEO;
        // One generated name serves both the media-store entry and the temp file, which gets the
        // suffix ".temp".
        fileName = MediaUriUtils.generateVideoFileName();
        prepareInputs();
        this.outputUri = MediaUriUtils.insertVideoToMediaStore(context, fileName, "");
        videoProcessor = VideoProcessor.VideoProcessorBuilder
                .forContext(context)
                .setFrameRate(fps)
                .build();

        if (VideoEditSession.getInstance().getAudioUri(context) != null) {
            tempUri = MediaUriUtils.buildOutputFileUri(fileName, ".temp");
            videoProcessor.start(inputSize, filterChain, tempUri, this);

        } else {
            videoProcessor.start(inputSize, filterChain, outputUri, this);
        }
    }

    @Override
    public void onCancel() {
        StorageManager2.getInstance2().deleteMediaFile(context, outputUri);
        deleteTempFiles();
        if (listener != null) listener.onCancel();
    }

    /**
     * The render keeps the size set through the builder; the filter chain is rebuilt from the
     * session and BlurManager on each call.
     */
    public void prepareInputs() {
        inputSize = outputSize;
        filterChain = buildFilterChain();
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Effects in list order: the crop, flip and rotate transform, then the session filter if one
     * is set, then blur if enabled.
     */
    private FilterChain buildFilterChain() {
        List<GlFilter> effects = new ArrayList<>();
        effects.add(buildVideoEffect());
        if (VideoEditSession.getInstance().getFilter() != null)
            effects.add(VideoEditSession.getInstance().getFilter().getGlFilter());
        if (BlurManager.getInstance().isEnabled()) {
            effects.add(BlurManager.getInstance().createEffect(context));
        }
        return new FilterChain(effects);
    }

    /**
     * setOutputSize should be called, because its value reaches VideoProcessor, which reads its
     * width and height; if setFps is never called, 0 goes to setFrameRate and replaces
     * VideoProcessor's default of 25.
     */
    public static class AudioExporterBuilder {
        private int fps;
        private Size outputSize;
        private Context context;

        public static AudioExporterBuilder forContext(Context context) {
            AudioExporterBuilder builder = new AudioExporterBuilder();
            builder.context = context;
            return builder;
        }

        public AudioExporter build() {
            AudioExporter audioExporter = new AudioExporter(context);
            audioExporter.fps = fps;
            audioExporter.outputSize = outputSize;
            return audioExporter;
        }

        public AudioExporterBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public AudioExporterBuilder setOutputSize(Size outputSize) {
            this.outputSize = outputSize;
            return this;
        }
    }

}
