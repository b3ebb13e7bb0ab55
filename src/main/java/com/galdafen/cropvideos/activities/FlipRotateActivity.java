/*
 * Shows the session's video in a GPU preview and lets the user rotate it in quarter turns and
 * mirror it on either axis. All edit state lives in the shared VideoEditSession singleton. The
 * rotate and flip handlers write rotation and flip flags there, and applyTransform rebuilds a
 * TransformFilter from those values plus the crop rectangle. The player is built once the enter
 * animation ends. Its first READY state applies the filter and seeks, and the first seek hides the
 * loading overlay and starts playback. Close and back restore the rotation and flips captured at
 * creation and return RESULT_CANCELED, while done keeps the session values and returns RESULT_OK.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;

import java.util.Objects;

import video.Rotation;

import listener.AnimationListener;

import app.filter.TransformFilter;

import app.media5.AppPreferences;
import app.media5.DialogHelper;
import app.media5.MediaUriUtils;
import app.media5.PlaybackErrorHandler;
import app.media5.PlaybackState;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

public class FlipRotateActivity extends AppBaseActivity
{

    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private ImageView flipHorizontalButton;
    private ImageView flipVerticalButton;
    private ImageButton playButton;
    private VideoScrubBar scrubBar;
    private ImageView cancelButton;
    private ImageView applyButton;
    private FrameLayout loadingOverlay;
    private GPUPlayerView playerView;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Session rotation and flips as they were when the screen was created. restoreInitialState
     * writes them back on cancel, which undoes every rotate and flip made here.
     */
    private float initialRotation;
    private boolean initialFlipH;
    private boolean initialFlipV;

    private Handler handler;
    /**
     * Counts player recreations after the one error onPlayerError retries. Once it reaches 10,
     * that error is shown to the user instead.
     */
    private int retryCount = 0;
    /**
     * True from prepareMediaItem until the first STATE_READY. While it is set, play clicks are
     * ignored and later READY states skip the first-ready setup.
     */
    private boolean preparing = true;
    /**
     * Read by progressUpdater to stop reposting itself. pausePlayback and the scrub bar's
     * animation end set it, and startPlayback clears it.
     */
    private boolean paused = false;
    /**
     * Set by either rotate handler so saveAndFinish knows whether to write rotation back to the
     * session.
     */
    private boolean rotationChanged;
    private Runnable progressUpdater;

    /**
     * Last angle a rotate handler computed, in degrees from 0 up to but not including 360.
     */
    private float rotation;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back goes through the close handler, so the captured rotation and flips are restored
        // just as the close button does.
        cancelButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_flipandrotate);

        // Views must be bound before listeners are attached to them. The player is not built here;
        // onEnterAnimationComplete builds it.
        bindViews();
        configureStatusBar();
        // Captured once per creation, before any handler can change the session.
        captureInitialState();
        bindClickListeners();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pauses the GL view, then releases the filter and the player, which this activity owns.
        playerView.onPause();

        if(playerView.getGlFilter()!=null)
        {
            playerView.getGlFilter().release();
        }

        if (playerView.getPlayer() != null)
        {
            playerView.getPlayer().release();
        }

        playerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onEnterAnimationComplete()
    {
        super.onEnterAnimationComplete();

        // The player is created only after the enter animation, and only when none exists yet and
        // the session has a source.
        if (playerView.getPlayer() == null && VideoEditSession.getInstance().getSourceUri() != null)
        {
            resetPlayer();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        pausePlayback();
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // If the source can no longer be read, an error dialog is shown whose OK button takes the
        // back path.
        if (VideoEditSession.getInstance().getSourceUri() != null && !MediaUriUtils.hasReadableContent(this, VideoEditSession.getInstance().getSourceUri()))
        {
            new DialogHelper().createDialog(this, R.string.error, R.string.error_access_message, getString(R.string.ok), null, this::onBackClick, null);
        }

        if (VideoEditSession.getInstance().getSourceUri() == null)
        {
            // With no source in the session, MainActivity is relaunched with the last saved video
            // URI.
            returnToMain(new AppPreferences(this).getLastVideoUri());
        }

        // The coordinator layout is invalidated whenever system UI visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiChanged);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playerView != null && playerView.getPlayer() != null)
        {
            playerView.getPlayer().setPlayWhenReady(false);
        }
    }

    /**
     * Builds a new filter from the session state on every call. getRotation() is used as the rotation
     * in degrees, and isFlippedHorizontally and isFlippedVertically pick the sign of the X and Y scale.
     */
    private void applyTransform()
    {
        TransformFilter filter = new TransformFilter();

        // The crop offset is passed as a ratio of the full video size.
        filter.rotate(0f);
        filter.skew(
                VideoEditSession.getInstance().getCropX() / VideoEditSession.getInstance().getVideoWidth(),
                VideoEditSession.getInstance().getCropY() / VideoEditSession.getInstance().getVideoHeight()
        );


        // The scale is the crop size relative to the video size on each axis.
        float scaleX = VideoEditSession.getInstance().getCropWidth()/
                VideoEditSession.getInstance().getVideoWidth();

        float scaleY = VideoEditSession.getInstance().getCropHeight()/ VideoEditSession.getInstance().getVideoHeight();

        // A negative scale mirrors the video along that axis
        filter.scale(
                VideoEditSession.getInstance().isFlippedHorizontally() ? scaleX * -1f : scaleX,
                VideoEditSession.getInstance().isFlippedVertically() ? scaleY * -1f : scaleY
        );

        // Rotation is applied after the scale and mirroring. setGlFilter then replaces the view's
        // current filter.
        filter.rotate(VideoEditSession.getInstance().getRotation());
        playerView.setGlFilter(filter);
    }

    private void showLoadingOverlay()
    {
        loadingOverlay.setVisibility(View.VISIBLE);
        // Posting lets the overlay become visible before applyAndHideLoading queues the size
        // update, the filter and the hide.
        loadingOverlay.post(this::applyAndHideLoading);
    }

    private void configureStatusBar()
    {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Drawing system bar backgrounds is what lets setStatusBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }
    private void bindViews()
    {
        playerView = findViewById(R.id.video_view);

        rotateLeftButton = findViewById(R.id.iv_rotate_left);
        rotateRightButton = findViewById(R.id.iv_rotate_right);
        flipHorizontalButton = findViewById(R.id.iv_flip_horizontal);
        flipVerticalButton = findViewById(R.id.iv_flip_vertical);

        playButton = findViewById(R.id.play_btn);
        scrubBar = findViewById(R.id.scrubber);

        cancelButton = findViewById(R.id.img_close);
        applyButton = findViewById(R.id.img_done);

        loadingOverlay = findViewById(R.id.loading);

        currentTimeText = findViewById(R.id.current_time_text);
        totalTimeText = findViewById(R.id.total_time_text);
    }

    private void saveAndFinish()
    {
        // Pausing first sets paused, so the progress updater stops reposting itself.
        pausePlayback();

        Intent intent = new Intent();
        VideoEditSession session = VideoEditSession.getInstance();

        // The rotate handlers have already written rotation to the session, so this repeats that
        // write. The flip flags are left as they are, which keeps them.
        if (rotationChanged)
        {
            session.setRotated(true);
            session.setRotation(rotation);
        }

        if (playerView.getPlayer() != null)
        {
            playerView.getPlayer().release();
        }

        // The result carries no extras; the edits remain in VideoEditSession.
        setResult(Activity.RESULT_OK, intent);
        finish();

        overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);
    }

    private void captureInitialState()
    {
        rotationChanged = false;
        initialRotation = VideoEditSession.getInstance().getRotation();
        initialFlipH = VideoEditSession.getInstance().isFlippedHorizontally();
        initialFlipV = VideoEditSession.getInstance().isFlippedVertically();
    }

    private void bindClickListeners()
    {
        rotateLeftButton.setOnClickListener(this::onRotateLeftClick);
        rotateRightButton.setOnClickListener(this::onRotateRightClick);
        flipHorizontalButton.setOnClickListener(this::onFlipHorizontalClick);
        flipVerticalButton.setOnClickListener(this::onFlipVerticalClick);

        // The tag, not the icon, is what onPlayButtonClick uses to choose between start and pause.
        playButton.setTag(PlaybackState.NOT_PLAYING);
        playButton.setOnClickListener(this::onPlayButtonClick);

        cancelButton.setOnClickListener(this::onCancelClick);
        applyButton.setOnClickListener(this::onApplyClick);
    }


    private void addPlayerListener()
    {
        playerView.getPlayer().addListener(new Player.Listener()
        {
            @Override
            public void onPlayerError(@NonNull PlaybackException error)
            {
                // Recreate the player a limited number of times for this error
                if (Objects.equals(error.getMessage(), "java.lang.IllegalArgumentException") && retryCount < 10)
                {
                    // Resetting the tag means the automatic click after the next first seek starts
                    // playback again.
                    playButton.setTag(PlaybackState.NOT_PLAYING);
                    resetPlayer();
                    retryCount++;
                }
                else
                {
                    // Any other error, or this one after 10 retries, is shown with an action that
                    // opens PickerActivity.
                    new PlaybackErrorHandler(FlipRotateActivity.this,this::openPicker)
                            .showError(error, FlipRotateActivity.class.getName());
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
            {
                // Runs only for the first READY after prepare. Clearing preparing keeps later
                // READY states, such as those after seeks, from repeating the setup.
                if (preparing && playbackState == Player.STATE_READY)
                {
                    playerView.onResume();
                    playerView.setVisibility(View.VISIBLE);
                    preparing = false;
                    applyTransform();
                    setupScrubAndPlayback();
                }

                if (playbackState == Player.STATE_ENDED)
                {
                    // Only the tag is reset at the end; the icon is left unchanged here.
                    playButton.setTag(PlaybackState.NOT_PLAYING);
                }
            }

            private void openPicker(View v)
            {
                pausePlayback();
                Intent intent = new Intent(FlipRotateActivity.this, PickerActivity.class);
                // CLEAR_TOP brings an existing picker to the front and removes the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void resetPlayer()
    {
        // The GL view is paused and resumed before the old player is released and a new one
        // attached.
        playerView.onPause();
        playerView.onResume();

        if (playerView.getPlayer() != null)
        {
            playerView.getPlayer().release();
        }
        playerView.setPlayer(new ExoPlayer.Builder(this).build());

        // The view is sized from the crop size and the session rotation.
        playerView.setVideoSize(
                VideoEditSession.getInstance().getCropWidth(),
                VideoEditSession.getInstance().getCropHeight(),
                VideoEditSession.getInstance().getRotation()
        );

        // The overlay stays up until the first seek in setupScrubAndPlayback hides it.
        loadingOverlay.setVisibility(View.VISIBLE);
        // EXACT seeks land on the requested position rather than a nearby sync frame.
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);

        // The listener is attached before prepare so the first READY transition is not missed.
        addPlayerListener();
        prepareMediaItem();
    }


    private void setupScrubAndPlayback()
    {
        scrubBar.setMediaPlayer(playerView.getPlayer());

        playerView.getPlayer().addListener(new Player.Listener()
        {
            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                // The first seek marks the player as ready for interaction
                if(reason==Player.DISCONTINUITY_REASON_SEEK) {
                    loadingOverlay.setVisibility(View.INVISIBLE);
                    // The listener removes itself, so later user seeks do not trigger the
                    // automatic start again.
                    playerView.getPlayer().removeListener(this);
                    // The tag is NOT_PLAYING by then and preparing is false, so this click starts
                    // playback.
                    playButton.performClick();
                    applyButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }
            }
        });

        // The first seek goes to startTime for a trimmed video and to 0 otherwise. It fires the
        // discontinuity listener above. The string passed to setBitmap selects the scrub bar's
        // mode.
        if (VideoEditSession.getInstance().isTrimmed())
        {
            playerView.getPlayer().seekTo((int) VideoEditSession.getInstance().getStartTime());
            scrubBar.setBitmap("trim");
        }
        else if (VideoEditSession.getInstance().isCut())
        {
            playerView.getPlayer().seekTo(0);
            scrubBar.setBitmap("cut");
        }
        else
        {
            playerView.getPlayer().seekTo(0);
            scrubBar.setBitmap("");
        }



        scrubBar.setOnSeekBarChangeListener(new VideoScrubBar.ScrubListener() {
            // Touching the scrubber pauses playback.
            @Override public void start() {
                pausePlayback();
                playButton.setTag(PlaybackState.NOT_PLAYING);
            }
            @Override public void progress(long ms,boolean fromUser) {
                // The time text is updated from the scrubber's own position in ms.
                currentTimeText.setText(VideoUtils.formatDuration(ms));
            }
            @Override public void stop() {
                pausePlayback();
            }
        });

        // The total shown is the session's end time.
        totalTimeText.setText(" / " + VideoUtils.formatDuration(
                VideoEditSession.getInstance().getEndTime()));

        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Reposts itself with no delay while the scrub progress is below the duration and paused
        // is false, so it runs about once per main-loop pass. In cut mode it leaves the time text
        // to the scrub listener.
        progressUpdater = new Runnable() {
            @Override public void run() {
                try {
                    if (playerView.getPlayer() == null) return;
                    if (scrubBar.getProgress() < playerView.getPlayer().getDuration() && !paused)
                        handler.post(this);
                    if (!VideoEditSession.getInstance().isCut())
                        currentTimeText.setText(formatCurrentPosition());
                } catch (Exception e){ e.printStackTrace(); }
            }
        };


        scrubBar.setOnAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart()
            {

            }

            @Override
            public void onAnimationEnd()
            {
                // Reached when the scrub bar animation ends; the screen returns to the play state
                // and the animator reference is cleared.
                playButton.setImageResource(R.drawable.ic_play);
                playButton.setTag(PlaybackState.NOT_PLAYING);
                paused = true;
                scrubBar.animator= null;
            }
        });
    }
    private String formatCurrentPosition()
    {
        String text;
        // Cut positions at or after endTime are shifted back. For example, with start 10000, end
        // 25000 and position 30000, the text shows 30000 - 15000 = 15000. Earlier positions are
        // shown unchanged.
        if (VideoEditSession.getInstance().isCut()) {
            long pos = playerView.getPlayer().getCurrentPosition();
            // Positions after the cut part are shifted back by the removed length
            if (pos >= VideoEditSession.getInstance().getEndTime()) {
                pos -= VideoEditSession.getInstance().getEndTime()
                        - VideoEditSession.getInstance().getStartTime();
            }
            text = VideoUtils.formatDuration(pos);
        } else {
            // Without a cut, the time is relative to startTime; for example, position 12000 with
            // start 5000 shows 7000.
            text = VideoUtils.formatDuration(
                    playerView.getPlayer().getCurrentPosition()
                            - VideoEditSession.getInstance().getStartTime());
        }
        return text;
    }

    private void onRotateLeftClick(View view)
    {
        Rotation r =VideoEditSession.getInstance().isFlippedVertically()||VideoEditSession.getInstance().isFlippedHorizontally()?
                Rotation.ROTATION_90:Rotation.ROTATION_270;

        // The step is 270 degrees, or 90 when either flip is set, and the sum wraps at 360. For
        // example, from 90 a 270-degree step gives (270 + 90) % 360 = 0.
        rotation = (r.getRotation()+VideoEditSession.getInstance().getRotation())%360;

        // The session is updated right away so the queued setVideoSize and applyTransform read the
        // new angle.
        rotationChanged = true;
        VideoEditSession.getInstance().setRotated(true);
        VideoEditSession.getInstance().setRotation(rotation);
        showLoadingOverlay();
    }

    private void onRotateRightClick(View view)
    {
        // The step is 90 degrees, or 270 when either flip is set. For example, from 270 a
        // 90-degree step gives (90 + 270) % 360 = 0.
        Rotation r =VideoEditSession.getInstance().isFlippedVertically()||VideoEditSession.getInstance().isFlippedHorizontally()?
                Rotation.ROTATION_270:Rotation.ROTATION_90;

        rotation = (r.getRotation()+VideoEditSession.getInstance().getRotation())%360;
        rotationChanged = true;
        VideoEditSession.getInstance().setRotated(true);
        VideoEditSession.getInstance().setRotation(rotation);
        showLoadingOverlay();
    }


    private void onFlipHorizontalClick(View view)
    {
        // Which flag a flip toggles depends on the current rotation. At 0 or 180 the horizontal
        // flip toggles isFlippedVertically, which negates the Y scale. At other angles it toggles
        // isFlippedHorizontally, which negates the X scale. The comparison is exact, and the rotate handlers
        // only add 90 or 270 and wrap at 360.
        if(VideoEditSession.getInstance().getRotation()==0
                ||VideoEditSession.getInstance().getRotation()==180)
        {
            VideoEditSession.getInstance().setFlippedVertically(
                    !VideoEditSession.getInstance().isFlippedVertically());
        }
        else
        {
            VideoEditSession.getInstance().setFlippedHorizontally(!VideoEditSession.getInstance().isFlippedHorizontally());
        }

        // A flip only rebuilds the filter; unlike a rotation, it shows no overlay and does not
        // resize the view.
        applyTransform();
    }

    private void onFlipVerticalClick(View view)
    {

        // This is the inverse of the horizontal flip. At 0 or 180 it toggles isFlippedHorizontally (X scale),
        // and at other angles it toggles isFlippedVertically (Y scale).
        if(VideoEditSession.getInstance().getRotation()==0
                ||VideoEditSession.getInstance().getRotation()==180)
        {
            VideoEditSession.getInstance().setFlippedHorizontally(
                    !VideoEditSession.getInstance().isFlippedHorizontally());
        }
        else
        {
            VideoEditSession.getInstance().setFlippedVertically(!VideoEditSession.getInstance().isFlippedVertically());
        }

        applyTransform();
    }

    private void onPlayButtonClick(View view)
    {
        // Clicks before the first READY are ignored.
        if (preparing) return;

        if (playButton.getTag().equals(PlaybackState.PLAYING))
        {
            pausePlayback();
        }
        else if (playButton.getTag().equals(PlaybackState.NOT_PLAYING))
        {
            startPlayback();
        }
    }
    private void onCancelClick(View view)
    {
        try
        {
            // The captured rotation and flips are written back first, and then the rotated flag is
            // cleared separately, since restoreInitialState leaves it alone.
            restoreInitialState();
            pausePlayback();
            VideoEditSession.getInstance().setRotated(false);

            if (playerView != null) {
                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().release();
                }
            }



            // Unlike done, close returns RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    private void onApplyClick(View view)
    {
        saveAndFinish();
    }
    private void onBackClick(View view)
    {
        // Used as the OK action of the unreadable-source dialog.
        onBackPressed();
    }

    private void onSystemUiChanged(int visibility)
    {
        CoordinatorLayout coordinator = findViewById(R.id.coordinator_layout);
        coordinator.invalidate();
    }

    private void hideLoadingOverlay()
    {
        loadingOverlay.setVisibility(View.INVISIBLE);
    }

    private void applyAndHideLoading()
    {
        // The three posts run in order on the view's queue: resize for the new rotation, rebuild
        // the filter, then hide the overlay.
        playerView.post(this::updatePlayerTransform);
        playerView.post(this::applyTransform);
        playerView.post(this::hideLoadingOverlay);
    }



    private void updatePlayerTransform()
    {
        // Resizes the view for the current crop size and rotation.
        playerView.setVideoSize(VideoEditSession.getInstance().getCropWidth() , VideoEditSession.getInstance().getCropHeight(), VideoEditSession.getInstance().getRotation());
    }

    private void restoreInitialState()
    {
        VideoEditSession.getInstance().setRotation(initialRotation);
        VideoEditSession.getInstance().setFlippedVertically(initialFlipV);
        VideoEditSession.getInstance().setFlippedHorizontally(initialFlipH);
    }


    public void pausePlayback()
    {
        // The null checks let this run even when the views are not bound. The player is never
        // called here; stopping goes through the scrub bar.
        if (playButton != null)
        {
            playButton.setTag(PlaybackState.NOT_PLAYING);
            playButton.setImageResource(R.drawable.ic_play);
        }

        // The progress updater checks this and stops reposting itself on its next run.
        paused = true;

        if (scrubBar != null)
        {

            scrubBar.stopProgress();
        }
    }

    private void startPlayback()
    {
        // Cleared before the updater is posted; otherwise it would stop after a single run.
        paused = false;

        scrubBar.startProgress();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(PlaybackState.PLAYING);

        new Handler(Looper.getMainLooper()).post(progressUpdater);
    }

    private void prepareMediaItem()
    {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(VideoEditSession.getInstance().getSourceUri());

        MediaItem mediaItem = builder.build();
        // Setting preparing before prepare makes the READY listener run the first-ready setup for
        // this item.
        preparing = true;
        playerView.getPlayer().setMediaItem(mediaItem);
        playerView.getPlayer().prepare();
    }

    private void returnToMain(Uri videoUri)
    {

        Intent intentHome = new Intent(this, com.galdafen.cropvideos.activities.MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity. The path and a
        // picker flag of "1" are passed as string extras.
        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentHome.putExtra("path", videoUri.toString());
        intentHome.putExtra("video_picker_on", "1");
        startActivity(intentHome);
        finish();
    }

}
