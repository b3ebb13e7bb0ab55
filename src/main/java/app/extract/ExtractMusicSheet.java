/*
 * Previews a video's audio in a bottom sheet and lets the user pick a time range before extracting
 * it as audio or handing the range back. The sheet is built in a fixed order: onAttach reads the
 * URI and name arguments, onViewCreated binds the views, and onStart loads an ExoPlayer and wires
 * the listeners. Dragging a handle on the scrubber turns pixels into milliseconds through
 * msPerPixel. Playback moves the thumb with one animator and the time label with another.
 * Confirming either writes a new audio file to the media store or returns the raw range through
 * ResultCallback. A finishing step that arrives while the fragment is paused is parked in
 * pendingAction and run from onResume.
 */
package app.extract;

import app.listener.ScrubMoveListener;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import app.audio.TranscodeTask;
import app.audio.trim.MediaComposer;
import app.dialog.NameDialogBuilder;
import app.export.ExportCallback;
import app.listener.NameInputListener;
import app.listener.ResultCallback;
import app.media.MediaUtils;
import app.media4.MediaStoreHelper;
import app.media5.DebouncedClickListener;
import app.media5.StorageManager2;
import app.media5.VideoUtils;
import app.result.AudioResultBuilder;
import app.scrub.BarHandle;
import app.util.AudioData;

import com.galdafen.audiocomposition.Exceptions.FileFormatNotSupportedException;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.addmusic.view.VideoScrubberSimple;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The time fields below are milliseconds on the source timeline; clampThumb keeps startTime <=
 * endTime and currentPosition within them while handles are dragged.
 */
public class ExtractMusicSheet extends BottomSheetDialogFragment {

    /**
     * Raw strings from the fragment arguments; both stay null if arguments are absent.
     */
    private String videoUri, videoName;
    private ResultCallback resultCallback;
    private ExoPlayer player;

    private Button actionButton;
    private LinearLayout audioOptionsLayout;
    private VideoScrubberSimple scrubber;
    private ImageView previewImage;

    private TextView currentLabel, endLabel, startLabel,totalLabel,durationLabel;
    private RadioButton keepAudioRadio;

    /**
     * endTime is reset to the full duration by loadVideo, so the initial range covers the whole
     * clip.
     */
    private long startTime = 0, endTime = 0, currentPosition = 0;
    private long durationMs;
    /**
     * Milliseconds per scrubber pixel, set in initThumbBar once the scrubber has a width; for a
     * 90000 ms clip on a 900 px scrubber it is 100.
     */
    private double msPerPixel;
    private Uri videoUriValue;
    /**
     * Defaults to the video name in loadVideo and is replaced by whatever the name dialog returns;
     * it names the media-store entry that extraction writes.
     */
    private String audioName = "";
    /**
     * Created in setupAnimator, so they are null until the scrubber has been laid out and after
     * onDetach.
     */
    private ObjectAnimator thumbAnimator;
    private ValueAnimator positionAnimator;
    private View.OnClickListener scrubClickListener;
    /**
     * True while playback is stopped or a handle is being dragged; the thumb animator's end
     * listener reads it to decide whether to rewind.
     */
    private boolean scrubbing = false;
    private boolean paused = false;
    private Dialog progressDialog;
    // Finishing step deferred while the fragment is paused; run again in onResume.
    private Runnable pendingAction = null;

    /**
     * Each drag event turns the handle's pixel progress into a time, e.g. 250 px at 100 ms per
     * pixel gives 25000 ms. Times outside the clip are dropped. updateThumbLabel runs before
     * seekForThumb because it clamps startTime and endTime, and the seek reads the clamped values.
     */
    private void attachScrubListener(VideoScrubberSimple v) {
        v.setViewMoveListener(new ScrubMoveListener() {
            @Override public void onMove(float viewTargetX, BarHandle currentBar, float progress) {
                long time = (long) (progress * msPerPixel);
                if (!ExtractMusicSheet.this.isValidTime(time)) return;
                TextView thumb = ExtractMusicSheet.this.thumbViewFor(currentBar);
                ExtractMusicSheet.this.setThumbLabelVisible(thumb, true);
                ExtractMusicSheet.this.updateThumbLabel(thumb, time, currentBar);
                ExtractMusicSheet.this.moveThumbView(thumb, viewTargetX);
                ExtractMusicSheet.this.seekForThumb(currentBar, time);
                ExtractMusicSheet.this.syncAnimator();
            }

            // Stopping playback at drag start keeps the animators from overwriting currentPosition
            // while the handle moves.
            @Override public void onMoveStart() {
                ExtractMusicSheet.this.pausePlayback();
            }

            @Override public void onMoveEnd(BarHandle currentBar) {
                TextView thumb = ExtractMusicSheet.this.thumbViewFor(currentBar);
                ExtractMusicSheet.this.setThumbLabelVisible(thumb, false);
                // Hides the floating label and parks it at x 0 after the drag.
                ExtractMusicSheet.this.moveThumbView(thumb, 0f);
            }
        });
    }

    /**
     * Maps each handle to the label that floats over it during a drag.
     */
    private TextView thumbViewFor(BarHandle handle) {
        if (handle == BarHandle.START) return startLabel;
        if (handle == BarHandle.END) return endLabel;
        if (handle == BarHandle.CURRENT) return currentLabel;
        return null;
    }

    /**
     * Inclusive bounds, so both 0 and durationMs are accepted.
     */
    private boolean isValidTime(long time) {
        return time >= 0 && time <= durationMs;
    }

    private void setThumbX(TextView view, float targetX) {
        float clamped = MediaUtils.clampTrimX(view, targetX);
        view.setX(clamped);
    }

    private void moveThumbView(TextView view, float targetX) {
        this.setThumbX(view, targetX);
    }

    private void updateThumbLabel(TextView thumbView, long time, BarHandle currentBar) {
        thumbView.setText(MediaUtils.formatTimestamp(time));
        this.clampThumb(time, currentBar);
    }

    /**
     * Keeps the range ordered. With start 5000 and end 20000, dragging START to 25000 stores
     * 20000, and dragging CURRENT to 3000 stores 5000. Dragging END below start pins it to start.
     */
    private void clampThumb(long time, BarHandle currentBar) {
        long s = this.startTime;
        long e = this.endTime;
        if (currentBar == BarHandle.START) {
            this.startTime = Math.min(time, e);
        } else if (currentBar == BarHandle.END) {
            this.endTime = Math.max(time, s);
        } else if (currentBar == BarHandle.CURRENT) {
            long c = Math.max(Math.min(time, e), s);
            this.currentPosition = c;
        }
    }

    /**
     * The handle's label and the duration label are shown one at a time, never together.
     */
    private void toggleLabels(TextView thumbView, boolean showThumb) {
        if (showThumb) {
            thumbView.setVisibility(View.VISIBLE);
            durationLabel.setVisibility(View.INVISIBLE);
        } else {
            thumbView.setVisibility(View.INVISIBLE);
            durationLabel.setVisibility(View.VISIBLE);
        }
    }

    private void setThumbLabelVisible(TextView v, boolean v1) {
        this.toggleLabels(v, v1);
    }

    /**
     * Strict bounds: a position sitting exactly on startTime or endTime counts as out of range, so
     * playing from the very end rewinds first.
     */
    private boolean isPositionInRange() {
        long cp = this.currentPosition;
        return (cp > startTime) && (cp < endTime);
    }

    /**
     * Called by startPlayback so that play restarts from startTime when the playhead is outside
     * the range. seekAndUpdate pauses as a side effect, which startPlayback then overrides.
     */
    private void resetToStart() {
        if (!isPositionInRange()) {
            scrubber.setThumbBarPosition(this.timeToPosition(this.startTime));
            this.currentPosition = this.startTime;
            this.seekAndUpdate(this.currentPosition, true);
            syncAnimator();
        }
    }

    /**
     * Truncates toward zero: 25050 ms at 100 ms per pixel gives pixel 250.
     */
    private int timeToPosition(long time) {
        return (int) (time / msPerPixel);
    }

    private void onPlayPauseClick(View v) {
        if (player.getPlayWhenReady()) pausePlayback();
        else startPlayback();
    }

    /**
     * The else branch is the usual path, because pausePlayback cancels rather than pauses the
     * animators. The position animator is seeked to currentPosition, which works because its play
     * time in ms equals media time, and both animators are then started.
     */
    private void resumeAnimation() {
        if (thumbAnimator != null && thumbAnimator.isPaused()) {
            thumbAnimator.resume();
            positionAnimator.resume();
        } else {
            positionAnimator.setCurrentPlayTime(currentPosition);
            thumbAnimator.start();
            positionAnimator.start();
        }
    }

    /**
     * setScrubbing(true) must come before the cancels. cancel() fires the thumb animator's end
     * listener, and that listener rewinds to startTime only when scrubbing is false. syncAnimator
     * runs before the cancel so the next start goes from the current position to endTime. Passing
     * true selects the ic_play_round background.
     */
    private void pausePlayback() {
        setScrubbing(true);
        setPlayButtonBackground(true);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        if (thumbAnimator != null) {
            boolean active = thumbAnimator.isStarted() || thumbAnimator.isRunning();
            if (active) {
                this.syncAnimator();
                thumbAnimator.cancel();
            }
        }
        if (positionAnimator != null) {
            boolean active = positionAnimator.isStarted() || positionAnimator.isRunning();
            if (active) {
                positionAnimator.cancel();
            }
        }

    }

    /**
     * Order matters: resetToStart may call pausePlayback internally, and the following lines then
     * put the sheet back into the playing state.
     */
    private void startPlayback() {
        this.resetToStart();
        setScrubbing(false);
        setPlayButtonBackground(false);
        player.setPlayWhenReady(true);
        resumeAnimation();
    }

    private void setPlayButtonBackground(boolean isPlaying) {
        actionButton.setBackgroundResource(isPlaying ? R.drawable.ic_play_round : R.drawable.ic_stop_rounded);
    }

    /**
     * Nulling the field makes a second call, from onStop and then onDestroy, do nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isScrubbing() {
        return scrubbing;
    }

    public void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

    public void setScrubbing(boolean scrubbing) {
        this.scrubbing = scrubbing;
    }

    // Checks whether the first audio track of the source is already AAC.
    private boolean isAacAudio(Context context, Uri audioUri) {
        boolean isAacAudio = false;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, audioUri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("audio/")) {
                    if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        isAacAudio = true;
                    }
                    break;
                }
            }
        } catch (IOException e) {
            isAacAudio = false;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }

        return isAacAudio;
    }

    /**
     * Ranges under one second are rejected with a toast. With keep-audio checked, an AAC source is
     * copied by VideoAudioExtractor and any other source is re-encoded by MediaComposer, both
     * behind a progress dialog. Otherwise no file is written and only the source URI, name and
     * range are returned.
     */
    private void trimAudio(long startTimeMs, long endTimeMs, Uri audioUri) {
        if (!this.isLongEnough(startTimeMs, endTimeMs)) {
            Toast.makeText(getContext(), R.string.trim_too_short_duration_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (keepAudioRadio.isChecked()) {
            progressDialog = this.createExtractingDialog(getContext());
            if (isAacAudio(getContext(),audioUri))
                extractAudioFromVideo(getContext(),startTimeMs, endTimeMs, audioUri);
            else
                exportAudio(getContext(),startTimeMs, endTimeMs, audioUri);
        } else {
            AudioResultBuilder builder = new AudioResultBuilder();
            builder.setAudioPath(audioUri.toString());
            builder.setName(videoName);
            builder.setStartMs(startTimeMs);
            builder.setEndMs(endTimeMs);
            builder.setDurationMs(durationMs);
            this.runInBackground(builder);
            this.finishWithResult(null, builder);
        }
    }

    private static void doNothing() {
    }

    private void runInBackground(AudioResultBuilder dataBuilder) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(ExtractMusicSheet::doNothing);
        executorService.shutdown();
    }

    /**
     * Exactly one extra is set. A written file's AudioData goes under "saved_extracted_music";
     * when data is null the builder goes under "imported_extracted_music". The keep-audio radio is
     * unchecked each time a result is delivered.
     */
    private void finishWithResult(AudioData data, AudioResultBuilder rawData) {
        if (keepAudioRadio.isChecked()) {
            keepAudioRadio.setChecked(false);
        }
        Intent result = new Intent();
        if (data != null)
            result.putExtra("saved_extracted_music", data);
        else
            result.putExtra("imported_extracted_music", rawData);
        resultCallback.onResult(result);
    }

    /**
     * Re-encodes the range from audioUri into a new media-store entry that insertMedia creates and
     * that is set as the composer's target. Progress and completion arrive through ExportCallback
     * and are posted to the UI thread. Exceptions from requireContext after detach are swallowed.
     */
    private void exportAudio(Context context,long startTimeMs, long endTimeMs, Uri audioUri) {
        MediaComposer mediaComposer = new MediaComposer(context,StorageManager2.getInstance2().getTempDir().getPath());
        mediaComposer.addAudioClip(audioUri,1,false,false,0,true,startTimeMs,endTimeMs,1);
        mediaComposer.setCallback(new ExportCallback() {
            @Override
            public void onProgress(float progress) {
                try {
                    ((Activity) requireContext()).runOnUiThread(() -> {
                        // The progress value is cast straight to int here, while
                        // extractAudioFromVideo scales its 0..1 fraction by 100.
                        ProgressDialogs.setProgress(progressDialog, (int) progress);
                    });
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onComplete(@NonNull String filePath, Uri previewUri, String mimeType) {
                // Completion with an empty path or no preview URI produces no result and leaves
                // the progress dialog open.
                if (!filePath.isEmpty() && previewUri != null) {
                    MediaStoreHelper.publishMedia(context,previewUri);
                    AudioData finalDataVideo = MediaUtils.readVideoInfo(context,previewUri);
                    try {
                        ((Activity) requireContext()).runOnUiThread(() -> {
                            Runnable dismissWithResult = () -> {
                                mediaComposer.release();
                                progressDialog.dismiss();
                                finishWithResult(finalDataVideo,null);
                            };

                            // Stored before the paused check so that, if the fragment is paused,
                            // onResume still finds and runs it. runPendingAction clears the field
                            // after running.
                            pendingAction = dismissWithResult;
                            if (!paused)
                                this.runPendingAction();
                        });
                    } catch (Exception ignored) {

                    }
                }
            }
            private void runPendingAction(){
                pendingAction.run();
                pendingAction = null;
            }

        });

        try {
            Objects.requireNonNull(((VideoCropApplication) context.getApplicationContext()).getAppConfig());
            // The target is created before export so the composer writes straight into the
            // media-store entry named after audioName.
            mediaComposer.setVideoSource(MediaStoreHelper.insertMedia(context, "VC", audioName, "aac", 2, false));
        } catch (FileFormatNotSupportedException e) {
            e.printStackTrace();
            mediaComposer.release();
            progressDialog.dismiss();
            resultCallback.onCanceled();
        }

    }

    /**
     * Copies the selected range of the AAC track into a new media-store entry without re-encoding.
     * Error, cancel and completion each build a finishing runnable that closes the dialog and
     * reports to resultCallback. These runnables go through pendingAction so they wait out a
     * paused fragment.
     */
    private void extractAudioFromVideo(Context context,long startTimeMs, long endTimeMs, Uri audioUri) {
        try {
            // A missing app config throws here, and the catch at the end handles it like any other
            // setup failure.
            Objects.requireNonNull(((VideoCropApplication) context.getApplicationContext()).getAppConfig());
            Uri previewUri = MediaStoreHelper.insertMedia(context, "VC", audioName, "aac", 2, false);
            Uri finalPreviewUri = previewUri;
            TranscodeTask.VideoAudioExtractor audioExtractor = new TranscodeTask.VideoAudioExtractor(context, audioUri
                    , previewUri, startTimeMs, endTimeMs);
            audioExtractor.setListener(new TranscodeTask.ExtractionListener() {
                @Override
                public void onProgress(double progress) {
                    try {
                        ((Activity) requireContext()).runOnUiThread(() -> {
                            // The extractor reports a 0..1 fraction, so 0.42 becomes 42.
                            ProgressDialogs.setProgress(progressDialog, (int) (progress * 100));
                        });
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onError(Exception e) {
                    try {
                        ((Activity) requireContext()).runOnUiThread(() -> {
                            Runnable dismissOnError = () -> {
                                progressDialog.dismiss();
                                resultCallback.onCanceled();
                            };

                            pendingAction = dismissOnError;
                            if (!paused)
                                this.runPendingAction();
                        });
                    } catch (Exception ignored) {}
                }

                @Override
                public void onComplete() {
                    try {
                        // A failure while publishing or reading the new file is passed to onError,
                        // so the user gets a cancel instead of a result.
                        MediaStoreHelper.publishMedia(context,finalPreviewUri);
                        AudioData finalDataVideo = MediaUtils.readVideoInfo(context,finalPreviewUri);
                        ((Activity) requireContext()).runOnUiThread(() -> {
                            Runnable dismissOnComplete = () -> {
                                progressDialog.dismiss();
                                finishWithResult(finalDataVideo,null);
                            };

                            pendingAction = dismissOnComplete;
                            if (!paused)
                                this.runPendingAction();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(e);
                    }
                }
                @Override
                public void onCanceled() {
                    try {

                        ((Activity) requireContext()).runOnUiThread(() -> {
                            Runnable dismissOnCancel = () -> {
                                progressDialog.dismiss();
                                resultCallback.onCanceled();
                            };

                            pendingAction = dismissOnCancel;
                            if (!paused)
                                this.runPendingAction();
                        });
                    } catch (Exception ignored) {}
                }
                private void runPendingAction(){
                    pendingAction.run();
                    pendingAction = null;
                }
            });
            audioExtractor.start();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            resultCallback.onCanceled();
        }
    }

    /**
     * Uses the absolute difference, so argument order does not matter: 500 and 1400 give 900 ms,
     * which fails the 1000 ms minimum.
     */
    private boolean isLongEnough(long startTimeMs, long endTimeMs) {
        return (Math.abs(endTimeMs - startTimeMs) >= 1000);
    }

    private Dialog createExtractingDialog(Context context) {
        return ProgressDialogs.create(context,"Audio Extracting...","Please don't close this app or open another before complete.",
                false);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_extract_audio_dialog_sheet, container, false);
    }

    /**
     * Only views are bound here; the video and listeners are attached later in onStart.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews(view);
    }

    /**
     * Posting defers initThumbBar until the scrubber has been laid out, because msPerPixel divides
     * by its width.
     */
    private void scheduleInit() {
        scrubber.post(this::initThumbBar);
    }

    private void setupThumbBitmap(VideoScrubberSimple scrubber, Drawable drawable) {
        scrubber.initThumbLayoutParams();
        scrubber.setBitmap(drawable);
    }

    private void setThumbDrawable(VideoScrubberSimple scrubber, Drawable drawable) {
        scrubber.post(() -> this.setupThumbBitmap(scrubber, drawable));
    }

    /**
     * Example: 90000 ms over 900 px gives 100 ms per pixel, so start 0 maps to pixel 0 and end
     * 90000 to pixel 900. The animators are created here last because syncThumbAnimator needs
     * msPerPixel.
     */
    private void initThumbBar() {
        msPerPixel = (double) durationMs / scrubber.getScrubberWidth();
        scrubber.setStartTime(this.timeToPosition(this.startTime));
        scrubber.setEndTime(this.timeToPosition(this.endTime));
        scrubber.setThumbBarPosition(this.timeToPosition(this.startTime));
        this.setupAnimator();
    }

    /**
     * The radio's checked state follows the dialog: the positive button checks it and the negative
     * button clears it. Only the listener changes audioName.
     */
    private void showAudioNameDialog() {
        new NameDialogBuilder(getContext(), new NameInputListener() {
            @Override
            public void onNameEntered(String name) {
                audioName = name;

            }
        }).setInitialName(audioName)
                .setPositiveButton(v -> keepAudioRadio.setChecked(true))
                .setNegativeButton(v -> keepAudioRadio.setChecked(false))
                .build().show();
    }

    /**
     * The fragment must be shown as a dialog, or requireNonNull throws. The scrubber's drawable is
     * applied on a posted task, after layout.
     */
    private void bindViews(View view) {
        Dialog dialog = this.getDialog();
        Objects.requireNonNull(dialog);
        dialog.getWindow().setNavigationBarColor(ContextCompat.getColor(this.requireContext(),R.color.background_light));
        currentLabel = view.findViewById(R.id.sample_current_time);
        endLabel = view.findViewById(R.id.sample_end_time);
        startLabel = view.findViewById(R.id.sample_start_time);
        totalLabel = view.findViewById(R.id.total_duration);
        currentLabel.setTextColor(getResources().getColor(R.color.txt_color));
        endLabel.setTextColor(getResources().getColor(R.color.txt_color));
        startLabel.setTextColor(getResources().getColor(R.color.txt_color));
        totalLabel.setTextColor(getResources().getColor(R.color.txt_color));
        durationLabel = view.findViewById(R.id.preview_txt_video_duration);
        keepAudioRadio = view.findViewById(R.id.keep_audio_radio);
        audioOptionsLayout = view.findViewById(R.id.audio_trim_layout);
        actionButton = view.findViewById(R.id.char_action);
        view.setClickable(true);
        view.setFocusable(true);
        previewImage = view.findViewById(R.id.close_image);
        scrubber = view.findViewById(R.id.scrubberSimple);
        this.setThumbDrawable(scrubber,AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bold_close));
    }

    /**
     * Runs on every onStart, so each start replaces the previous listeners rather than stacking
     * them. The confirm click pauses first so startTime and endTime are fixed before trimAudio
     * reads them.
     */
    private void setupListeners() {
        this.attachScrubListener(scrubber);
        previewImage.setOnClickListener(v -> {
            this.pausePlayback();
            resultCallback.onCanceled();
        });
        audioOptionsLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                if (this.isClickAllowed()) {
                    pausePlayback();
                    trimAudio(startTime, endTime, videoUriValue);
                }
            }
        });
        keepAudioRadio.setOnClickListener(v -> this.showAudioNameDialog());
        this.scrubClickListener = this::onPlayPauseClick;
        actionButton.setOnClickListener(this.scrubClickListener);
    }

    /**
     * A fresh player is built on each onStart and released in onStop. With no video surface, only
     * audio is heard. The duration comes from the file's metadata, and the range resets to the
     * whole clip.
     */
    private void loadVideo(Uri uri, String videoName) {
        videoUriValue = uri;
        this.audioName = videoName;
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        player = new ExoPlayer.Builder(this.requireContext()).build();
        player.addMediaItem(mediaItem);
        player.setVideoSurface(null);
        player.prepare();
        durationMs = VideoUtils.extractLongMetadataFromUri(this.getContext(), uri, MediaMetadataRetriever.METADATA_KEY_DURATION);
        startTime = 0;
        endTime = durationMs;
        totalLabel.setText(MediaUtils.formatTimestamp(durationMs));
        this.scheduleInit();
    }

    /**
     * The position animator runs 0..1 linearly over durationMs, so its play time in ms equals the
     * media position. When the thumb animator ends outside a drag or pause, the playhead rewinds
     * to startTime, so playback stops at endTime. The scrubbing flag is read before
     * seekAndRefresh, which pauses and sets it again.
     */
    private void setupAnimator() {
        thumbAnimator = new ObjectAnimator();
        positionAnimator = ValueAnimator.ofFloat(0f, 1f);
        positionAnimator.setInterpolator(new LinearInterpolator());
        thumbAnimator.setInterpolator(new LinearInterpolator());
        this.syncThumbAnimator();

        long duration = this.durationMs;
        positionAnimator.setDuration(duration);
        positionAnimator.setCurrentPlayTime(startTime);
        positionAnimator.addUpdateListener(animation -> this.onAnimationUpdate(duration, animation));
        thumbAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(Animator animator) {
                if (player != null && !isScrubbing()) {
                    currentPosition = startTime;
                    scrubber.setThumbBarPosition(toThumbPosition(currentPosition));
                }
                seekAndRefresh(currentPosition, !isScrubbing());
                updateCurrentLabel(currentPosition);
            }

            @Override public void onAnimationStart(Animator animator) { }
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }
        });
    }

    /**
     * Example: progress 0.25 of a 60000 ms duration gives 15000 ms, stored as currentPosition and
     * shown in the duration label.
     */
    private void onAnimationUpdate(long duration, ValueAnimator animation) {
        float progress = (float) animation.getAnimatedValue();
        long currentTime = (long) (progress * duration);
        this.currentPosition = currentTime;
        this.updateTimeLabel(currentTime);
    }

    private void updateTimeLabel(long time) {
        if (durationLabel != null) {
            durationLabel.setText(MediaUtils.formatTimestamp(time));
        }
    }

    private void seekAndRefresh(long position, boolean seek) {
        this.seekAndUpdate(position, seek);
    }

    /**
     * Always pauses; the player and position animator are moved only when seek is true.
     */
    private void seekAndUpdate(long positionMs, boolean seek) {
        this.pausePlayback();
        if (seek) seekPlayer(positionMs);
    }

    private void seekForThumb(BarHandle currentBar, long time) {
        this.seekForThumbPosition(currentBar, time);
    }

    private void updateCurrentLabel(long time) {
        this.updateTimeLabel(time);
    }

    private void syncAnimator() {
        this.syncThumbAnimator();
    }

    private int toThumbPosition(long time) {
        return this.timeToPosition(time);
    }

    /**
     * For CURRENT it seeks to the clamped currentPosition, not the raw drag time. Moving START or
     * END snaps the playhead back to startTime unless it is already there.
     */
    private void seekForThumbPosition(BarHandle currentBar, long time) {
        if (currentBar == BarHandle.CURRENT) {
            this.seekAndRefresh(this.currentPosition, true);
        } else {
            long cp = this.currentPosition;
            long st = this.startTime;
            if (cp != st) {
                this.currentPosition = st;
                scrubber.setThumbBarPosition(this.timeToPosition(this.currentPosition));
                this.seekAndRefresh(currentPosition, true);
            }
        }
    }

    /**
     * The thumb animates from the current pixel to the end pixel over the remaining real time,
     * e.g. 15000 to 60000 ms at 100 ms per pixel moves 150 to 600 px over 45000 ms. Both animators
     * must already exist.
     */
    private void syncThumbAnimator() {
        long duration = Math.abs(endTime - currentPosition);
        thumbAnimator.setTarget(scrubber);
        thumbAnimator.setPropertyName("thumbBarPosition");
        thumbAnimator.setIntValues(this.timeToPosition(currentPosition), this.timeToPosition(endTime));
        thumbAnimator.setDuration(duration);
        positionAnimator.setCurrentPlayTime(currentPosition);
    }

    private void seekPlayer(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
        if (positionAnimator != null) {
            positionAnimator.setCurrentPlayTime(positionMs);
        }
    }

    /**
     * A ClassCastException while reading the arguments is ignored and leaves the fields null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            Bundle args = this.getArguments();
            if (args != null) {
                videoUri = args.getString("videoUri");
                videoName = args.getString("videoName");
            }
        } catch (ClassCastException ignored){}
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Once shown, the sheet is made non-draggable and the listener on the button row is
        // cleared.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            Objects.requireNonNull(window);
            window.findViewById(R.id.cancel_submit_btns_layout).setOnClickListener(null);
            BottomSheetBehavior.from(dialog.getWindow().findViewById(R.id.music_bottom_sheet_controller)).setDraggable(false);
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed and reported as a cancel; every other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                   resultCallback.onCanceled();
                return true;
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Each start reloads the video from the stored argument string.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadVideo(Uri.parse(videoUri), videoName);
        this.setupListeners();
    }


    @Override
    public void onStop() {
        super.onStop();
        this.releasePlayer();
    }

    @Override
    public int getTheme() {
        return R.style.DefaultTransparentBottomSheetDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releasePlayer();

    }

    /**
     * Drops the callback and animator references and closes a progress dialog left open, so no
     * late step touches a detached fragment through them.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (resultCallback != null)
            resultCallback = null;
        if (thumbAnimator != null) {
            thumbAnimator.removeAllListeners();
            thumbAnimator.removeAllUpdateListeners();
            thumbAnimator = null;
        }
        if (positionAnimator != null) {
            positionAnimator.removeAllListeners();
            positionAnimator.removeAllUpdateListeners();
            positionAnimator = null;
        }
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onPause() {
        // Set before super so completion callbacks arriving from here on are parked instead of
        // run.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parked step runs before paused is cleared; a completion posted during onResume still
        // runs, because it finds paused false afterwards.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        paused = false;
    }
}
