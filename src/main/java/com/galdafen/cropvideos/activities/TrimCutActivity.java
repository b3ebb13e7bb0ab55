/*
 * Lets the user pick a time range of the video held in the VideoEditSession singleton, either to
 * keep it (trim) or to remove it (cut), and writes the choice back to that session. The video
 * plays through a GPUPlayerView whose GL filter applies the session's crop, flip and rotation. The
 * player is built only after the enter transition ends. The first STATE_READY applies the filter
 * and wires both scrub bars. Only one bar is visible at a time: each bar's listener copies its
 * changes into the other one, but only while that other one is hidden. Whether the video is
 * playing is tracked only by the play/pause button's tag, and both bars read it. On done, the
 * range and the trim/cut flags are written to the session and the activity finishes with
 * RESULT_OK; on cancel it finishes with RESULT_CANCELED.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import app.filter.TransformFilter;
import app.media5.AppPreferences;
import app.media5.DialogHelper;
import app.media5.MediaUriUtils;
import app.media5.PlaybackErrorHandler;
import app.media5.PlaybackState;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBarAdvance;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBarSimple;

import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

import listener.AnimationListener;
import listener.VideoScrubProgressListener;

/**
 * Most view fields stay null until bindViews runs in onCreate, and the scrub bars do not get a
 * player until the first STATE_READY, so any handler that can fire earlier has to allow for that.
 */
public class TrimCutActivity extends AppBaseActivity {

    // ------------------------------------------------------------------
    // Views
    // ------------------------------------------------------------------
    private ImageView doneButton;
    private ImageView cancelButton;
    private ImageButton playPauseButton;
    private GPUPlayerView playerView;
    private FrameLayout loadingOverlay;
    private FancyButton trimModeButton;
    private FancyButton cutModeButton;

    private ImageView setStartButton;
    private ImageView setEndButton;

    private VideoScrubBarSimple simpleScrubBar;
    private VideoScrubBarAdvance advanceScrubBar;

    private ConstraintLayout advanceContainer;
    private ConstraintLayout modeContainer;

    private TextView simpleTabLabel;
    private TextView advanceTabLabel;

    private TextView currentTimeText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView rangeStartLabel;
    private TextView rangeEndLabel;
    private TextView cursorLabel;
    private ImageView startHandleIcon;
    private ImageView endHandleIcon;

    private ImageButton captureButton;
    private MediaActionSound shutterSound;

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------
    private String mode = "simple";

    /**
     * Drawable ids for the set-start and set-end buttons. setTrimIcons and setCutIcons fill them,
     * and updateHandleIcons applies them whenever the advance cursor moves.
     */
    private int startIconEnabled;
    private int startIconDisabled;
    private int endIconEnabled;
    private int endIconDisabled;

    /**
     * Counts how many times the player has been rebuilt after an error whose message is
     * "java.lang.IllegalArgumentException"; after 10 rebuilds the error dialog is shown instead.
     */
    private int playbackRetries;
    /**
     * True from each loadVideoFromSession until the next STATE_READY. While it is true, play/pause
     * clicks are ignored and the ready-time setup has not yet run for the current player.
     */
    private boolean awaitingReady = true;

    /**
     * onDoneClick overwrites both values from the active bar before passing them on, so these
     * initial values are never handed to applyTrimResult.
     */
    private long selectedStart = 1;
    private long selectedEnd   = 2;

    // ------------------------------------------------------------------
    // Simple scrub bar setup
    // ------------------------------------------------------------------
    private void setupSimpleScrub() {
        // Runs once per loaded player, from the STATE_READY listener, so playerView.getPlayer() is
        // already non-null here.
        simpleScrubBar.loadThumbnails();
        simpleScrubBar.setMediaPlayer(playerView.getPlayer());

        // Each mirror step runs only while advanceContainer is INVISIBLE, that is, while the
        // simple tab is showing. This keeps the hidden advance bar in step without the two bars
        // echoing changes back to each other.
        simpleScrubBar.setOnProgressChangeListener(new VideoScrubProgressListener() {
            @Override public void onStartPositionChanged() {
                if (advanceContainer.getVisibility() == View.INVISIBLE) {
                    advanceScrubBar.updateStartHandle();
                    rangeStartLabel.setText(VideoUtils.formatDuration(simpleScrubBar.getStartPosition()));
                }
            }
            @Override public void onEndPositionChanged() {
                if (advanceContainer.getVisibility() == View.INVISIBLE) {
                    advanceScrubBar.updateEndHandle();
                    // The " / " prefix makes the two labels read as "start / end" when they sit
                    // side by side.
                    rangeEndLabel.setText(" / " + VideoUtils.formatDuration(simpleScrubBar.getEndPosition()));
                }
            }
            @Override public void onDragEnd()      { cursorLabel.setVisibility(View.GONE); }
            // Done and cancel were disabled in bindViews; they are enabled only once the bar's
            // first seek has finished.
            @Override public void onInitialSeekComplete() { cancelButton.setEnabled(true); doneButton.setEnabled(true); }
            @Override public void onCursorMove()   { cursorLabel.setVisibility(View.VISIBLE); }
            // Starting a drag stops any playback in progress and sets the button back to play
            // before the user moves a handle.
            @Override public void onDragStart()    { stopAllScrubs(); }
            @Override public void onThumbPositionChanged() {
                if (advanceContainer.getVisibility() == View.INVISIBLE) {
                    advanceScrubBar.updateThumb();
                    // The time label follows the cursor, shifted right by a quarter of its own
                    // width.
                    cursorLabel.setX(simpleScrubBar.cursor.getX() + cursorLabel.getWidth() / 4);
                }
            }
        });

        simpleScrubBar.setOnAnimationListener(new AnimationListener() {
            @Override public void onAnimationStart() {}
            // Runs when the bar's playback animation reaches its end. It sets the button back to
            // play, drops the animator so the next play starts fresh, and moves the advance thumb
            // to the player's real position.
            @Override public void onAnimationEnd() {
                if (playPauseButton.getTag().equals(PlaybackState.PLAYING)) {
                    playPauseButton.setTag(PlaybackState.NOT_PLAYING);
                    playPauseButton.setImageResource(R.drawable.ic_play);
                }
                simpleScrubBar.animator = null;
                advanceScrubBar.setThumbPosition(playerView.getPlayer().getCurrentPosition());
                rangeStartLabel.setText(VideoUtils.formatDuration(simpleScrubBar.getStartPosition()));
            }
        });

        // Once the bar's first seek lands, the loading overlay is hidden; hideLoadingOverlay also
        // clicks play/pause, so playback starts automatically.
        simpleScrubBar.setUpSeekPositionListener(this::hideLoadingOverlay);
        simpleScrubBar.previewFromStartHandle();
    }

    // ------------------------------------------------------------------
    // Advance scrub bar setup
    // ------------------------------------------------------------------
    private void setupAdvanceScrub() {
        // The set-start and set-end buttons are wired only here, so they do nothing until the
        // player is ready.
        setStartButton.setOnClickListener(this::onSetStartClick);
        setEndButton.setOnClickListener(this::onSetEndClick);

        advanceScrubBar.loadThumbnails();
        advanceScrubBar.setMediaPlayer(playerView.getPlayer());

        // Mirror of the simple bar's listener: each change is pushed into the simple bar only
        // while that bar is INVISIBLE, which means the advance tab is showing.
        advanceScrubBar.setOnProgressChangeListener(new VideoScrubProgressListener() {
            @Override public void onStartPositionChanged() {
                if (simpleScrubBar.getVisibility() == View.INVISIBLE) {
                    simpleScrubBar.updateStartHandle();
                }
            }
            @Override public void onEndPositionChanged() {
                if (simpleScrubBar.getVisibility() == View.INVISIBLE) {
                    simpleScrubBar.updateEndHandle();
                }
            }
            // Moving the cursor refreshes all three time labels from the player's current position
            // and recomputes which set buttons are usable from the bar's scroll offset and its two
            // limits.
            @Override public void onCursorMove() {
                currentTimeText.setText(VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition()));
                rangeStartLabel.setText(VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition()));
                cursorLabel.setText(VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition()));
                updateHandleIcons(
                        advanceScrubBar.getScrollX(),
                        advanceScrubBar.startLimit,
                        advanceScrubBar.endLimit
                );
            }
            @Override public void onThumbPositionChanged() {
                // Any exception thrown while formatting the time or updating the simple thumb is
                // printed and swallowed, so a thumb update never ends the callback with an error.
                try {
                    currentTimeText.setText(VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition()));
                    if (simpleScrubBar.getVisibility() == View.INVISIBLE) {
                        simpleScrubBar.updateThumb();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            @Override public void onDragStart()       { stopAllScrubs(); }
            @Override public void onInitialSeekComplete() {}
            // In this bar both drag start and drag end stop playback, so nothing keeps playing
            // after the user lets go.
            @Override public void onDragEnd()         { stopAllScrubs(); }
        });

        advanceScrubBar.setOnAnimationListener(new AnimationListener() {
            @Override public void onAnimationStart() {}
            @Override public void onAnimationEnd() {
                if (playPauseButton.getTag().equals(PlaybackState.PLAYING)) {
                    playPauseButton.setTag(PlaybackState.NOT_PLAYING);
                    playPauseButton.setImageResource(R.drawable.ic_play);
                }
                // Clearing the animator lets the next playCurrentMode begin a new animation.
                advanceScrubBar.animator = null;
            }
        });
    }

    // ------------------------------------------------------------------
    // Capture frame
    // ------------------------------------------------------------------
    private void captureFrame() {
        // Grabs the frame currently rendered by the GL view, which includes the crop filter; the
        // callback then stores it.
        playerView.captureBitmap(this, bitmap -> saveFrameToGallery(bitmap));
    }

    private void saveFrameToGallery(Bitmap bitmap) {
        // Each image is titled "capImage" plus the current time in milliseconds, so repeated
        // captures get different titles; the description is empty.
        MediaStore.Images.Media.insertImage(
                getContentResolver(),
                bitmap,
                "capImage" + System.currentTimeMillis(), "");
        Toast.makeText(this, "Current frame is saved in your photo gallery",
                Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------
    // Trim / Cut mode toggle
    // ------------------------------------------------------------------
    private void enableCutButton()  { cutModeButton.setEnabled(true); }
    private void enableTrimButton() { trimModeButton.setEnabled(true); }

    /**
     * Switches both bars to trim. It stops playback, swaps the icon set, highlights the trim
     * button and turns the handle icons upright. The performClick at the end then starts playback
     * again in the new mode.
     */
    private void onTrimModeClick(View v) {
        stopAllScrubs();
        setTrimIcons();
        selectModeButton(trimModeButton, cutModeButton);
        simpleScrubBar.setType("trim");
        advanceScrubBar.setType("trim");
        startHandleIcon.setRotation(0);
        endHandleIcon.setRotation(0);
        // The cut button stays disabled for 200 ms, so a fast second tap cannot switch the mode
        // straight back while the bars are changing type.
        cutModeButton.setEnabled(false);
        trimModeButton.postDelayed(this::enableCutButton, 200);
        simpleScrubBar.animator = null;
        // stopAllScrubs has just set the tag to NOT_PLAYING, so this click takes the play branch
        // of onPlayPauseClick. Before the first STATE_READY it is ignored.
        playPauseButton.performClick();
    }

    private void onCutModeClick(View v) {
        stopAllScrubs();
        setCutIcons();
        selectModeButton(cutModeButton, trimModeButton);
        simpleScrubBar.setType("cut");
        advanceScrubBar.setType("cut");
        // Turning both handle icons by 180 degrees is the only visual change to the handles for
        // cut mode; trim sets them back to 0.
        startHandleIcon.setRotation(180);
        endHandleIcon.setRotation(180);
        simpleScrubBar.animator = null;
        // Only cut mode resets the cursors of both bars before playback restarts.
        simpleScrubBar.resetCursor();
        advanceScrubBar.resetCursor();
        trimModeButton.setEnabled(false);
        cutModeButton.postDelayed(this::enableTrimButton, 200);
        playPauseButton.performClick();
    }

    /**
     * Tag 1 marks the selected button and tag 0 the other one, matching the values
     * setupInitialState uses.
     */
    private void selectModeButton(FancyButton selected, FancyButton other) {
        selected.setBackgroundColor(ContextCompat.getColor(this, R.color.trim_mode_on));
        selected.setTag(1);
        other.setBackgroundColor(ContextCompat.getColor(this, R.color.trim_mode_off));
        other.setTag(0);
    }

    private void setTrimIcons() {
        startIconEnabled  = R.drawable.set_start_trim;
        startIconDisabled = R.drawable.set_start_trim;
        endIconEnabled    = R.drawable.set_end_trim;
        endIconDisabled   = R.drawable.set_end_trim;
    }

    private void setCutIcons() {
        startIconEnabled  = R.drawable.set_start_cut;
        startIconDisabled = R.drawable.set_start_cut;
        endIconEnabled    = R.drawable.set_end_cut;
        endIconDisabled   = R.drawable.set_end_cut;
    }

    // ------------------------------------------------------------------
    // Start / End handle clicks
    // ------------------------------------------------------------------
    private void onSetStartClick(View v) {
        stopAllScrubs();
        advanceScrubBar.updateStartHandle();
        advanceScrubBar.progressListener.onStartPositionChanged();
        startTimeText.setText(VideoUtils.formatDuration(advanceScrubBar.getStartPosition()));
        // Posting through the button's handler runs refreshStartHandle 10 ms later, after the
        // handle update above has been processed.
        playPauseButton.postDelayed(this::resumeStartScrub, 10);
    }

    private void resumeStartScrub() { advanceScrubBar.refreshStartHandle(); }

    /**
     * Same steps as onSetStartClick, applied to the end handle and the end time label.
     */
    private void onSetEndClick(View v) {
        stopAllScrubs();
        advanceScrubBar.updateEndHandle();
        advanceScrubBar.progressListener.onEndPositionChanged();
        endTimeText.setText(VideoUtils.formatDuration(advanceScrubBar.getEndPosition()));
        playPauseButton.postDelayed(this::resumeEndScrub, 10);
    }

    private void resumeEndScrub() { advanceScrubBar.refreshEndHandle(); }

    // The start can only be set before the end limit, the end only after the start limit
    private void updateHandleIcons(int scrollX, float startLimit, float endLimit) {
        float threshold = scrollX + 2;
        if (threshold < endLimit) {
            setStartButton.setEnabled(true);
            setStartButton.setImageResource(startIconEnabled);
        } else {
            setStartButton.setEnabled(false);
            setStartButton.setImageResource(startIconDisabled);
        }
        if (threshold > startLimit) {
            setEndButton.setEnabled(true);
            setEndButton.setImageResource(endIconEnabled);
        } else {
            setEndButton.setEnabled(false);
            setEndButton.setImageResource(endIconDisabled);
        }
    }

    // ------------------------------------------------------------------
    // Done / Cancel / PlayPause / loading
    // ------------------------------------------------------------------
    private void onDoneClick(View v) {
        // Playback stops first, so the video is paused even when a dialog below rejects the range.
        pausePlayback();

        // Both length checks read the simple bar's type and positions whatever the current tab is.
        // Trim keeps end minus start: start 2000 and end 2800 give 800, which is under 1000, so a
        // dialog is shown and nothing is saved.
        if (simpleScrubBar.getType().equals("trim")
                && Math.abs(simpleScrubBar.getStartPosition() - simpleScrubBar.getEndPosition()) < 1000) {
            new DialogHelper().createDialog(this, R.string.dialog_title,
                    R.string.message_trim_small, null, null, null, null);
            return;
        }
        // Cut keeps the part before start plus the part after end. With a duration of 10000, start
        // 300 and end 9500, that is 300 + 500 = 800, which is under 1000, so the cut is refused.
        if (simpleScrubBar.getType().equals("cut")
                && Math.abs(simpleScrubBar.getStartPosition()
                + (VideoEditSession.getInstance().getDurationValue()
                - simpleScrubBar.getEndPosition())) < 1000) {
            new DialogHelper().createDialog(this, R.string.dialog_title,
                    R.string.message_cut_small, null, null, null, null);
            return;
        }

        // Once the checks pass, the range is taken from the bar of the tab that is showing.
        if (mode.equals("simple")) {
            selectedStart = simpleScrubBar.getStartPosition();
            selectedEnd   = simpleScrubBar.getEndPosition();
        } else {
            selectedStart = advanceScrubBar.getStartPosition();
            selectedEnd   = advanceScrubBar.getEndPosition();
        }

        applyTrimResult(selectedStart, selectedEnd);
    }

    /**
     * Stops playback, releases the player if there is one, and finishes with an empty
     * RESULT_CANCELED intent, sliding the screen down.
     */
    private void onCancelClick(View v) {
        try {
            stopAllScrubs();
            if (playerView != null && playerView.getPlayer() != null) {
                playerView.getPlayer().release();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);
    }

    private void onPlayPauseClick(View v) {
        // Ignored until the current player first reports STATE_READY, and also while the simple
        // bar's thumb and end are both 0, as they are before the bar has a range.
        if (awaitingReady) return;
        if (simpleScrubBar.getThumbPosition() == 0 && simpleScrubBar.getEndPosition() == 0) return;

        // The tag is the only record of playback state. The play branch starts both bars'
        // current-mode playback, and both bars, not only the visible one, get the call.
        if (playPauseButton.getTag().equals(PlaybackState.NOT_PLAYING)) {
            simpleScrubBar.playCurrentMode();
            advanceScrubBar.playCurrentMode();
            playPauseButton.setTag(PlaybackState.PLAYING);
            playPauseButton.setImageResource(R.drawable.ic_pause);
        } else {
            // stopAllScrubs already sets the icon back to play when the tag was PLAYING, so this
            // branch only needs to reset the tag.
            stopAllScrubs();
            playPauseButton.setTag(PlaybackState.NOT_PLAYING);
        }
    }

    /**
     * Acts only while the overlay is visible. initPlayer shows the overlay again, so the first
     * seek after each player rebuild also starts playback once.
     */
    private void hideLoadingOverlay() {
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            loadingOverlay.setVisibility(View.INVISIBLE);
            playPauseButton.performClick();
        }
    }

    /**
     * The null checks let this run from onPause, onStop or cancel before bindViews or setup have
     * finished. Clearing each animator makes the next play start a new one, and the icon is reset
     * only if the tag says PLAYING.
     */
    private void stopAllScrubs() {
        if (simpleScrubBar != null) {
            simpleScrubBar.togglePause();
            simpleScrubBar.animator = null;
        }
        if (advanceScrubBar != null) {
            advanceScrubBar.togglePause();
            advanceScrubBar.animator = null;
        }
        if (playPauseButton != null
                && playPauseButton.getTag().equals(PlaybackState.PLAYING)) {
            playPauseButton.setTag(PlaybackState.NOT_PLAYING);
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
    }

    // ------------------------------------------------------------------
    // Pause the player without releasing it
    // ------------------------------------------------------------------
    private void pausePlayback() {
        // This stops playback without releasing the player. Release happens on cancel, done or
        // destroy.
        stopAllScrubs();
        // setPlayWhenReady(false) pauses the player but keeps the media loaded, so playback can
        // resume later without preparing it again.
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().setPlayWhenReady(false);
        }
    }

    // ------------------------------------------------------------------
    // Simple ↔ Advance tab toggle
    // ------------------------------------------------------------------
    private boolean onSimpleTabTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (mode.equals("simple")) {
                simpleTabLabel.setTextColor(
                        getResources().getColor(R.color.trim_tab_inactive));
            } else {
                simpleTabLabel.setTextColor(
                        getResources().getColor(R.color.trim_tab_pressed));
            }
        }
        return false;
    }

    /**
     * Same pressed-state tint as onSimpleTabTouch, checked against the advance tab.
     */
    private boolean onAdvanceTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (mode.equals("advance")) {
                advanceTabLabel.setTextColor(
                        getResources().getColor(R.color.trim_tab_inactive));
            } else {
                advanceTabLabel.setTextColor(
                        getResources().getColor(R.color.trim_tab_pressed));
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Player listener
    // ------------------------------------------------------------------
    private void setupPlayerListener() {
        // initPlayer adds this listener to each new player, so a rebuilt player gets its own copy
        // before it loads.
        playerView.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // awaitingReady limits this block to the first READY after each load. The GL view
                // is resumed and shown, the crop filter is applied, and both bars are wired to the
                // new player.
                if (awaitingReady && state == Player.STATE_READY) {
                    playerView.onResume();
                    playerView.setVisibility(View.VISIBLE);
                    awaitingReady = false;
                    applyGlFilter();
                    setupSimpleScrub();
                    setupAdvanceScrub();
                    // For a session already marked as cut, only the buttons' colors and tags
                    // switch to cut here; setType is not called on the bars.
                    if (VideoEditSession.getInstance().isCut()) {
                        selectModeButton(cutModeButton, trimModeButton);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Matches the exception message exactly. Each match releases the player and builds
                // a fresh one through initPlayer, which shows the overlay and reloads the media.
                // After 10 rebuilds the next such error goes to the dialog branch.
                if (Objects.equals(e.getMessage(),
                        "java.lang.IllegalArgumentException")
                        && playbackRetries < 10) {
                    playPauseButton.setTag(PlaybackState.NOT_PLAYING);
                    playerView.getPlayer().release();
                    initPlayer();
                    playbackRetries++;
                } else {
                    // Any other error, or one past the retry limit, shows the error handler, whose
                    // action opens the picker.
                    new PlaybackErrorHandler(TrimCutActivity.this,
                            v -> openPicker())
                            .showError(e, TrimCutActivity.class.getName());
                }
            }

            // Pauses the player before leaving. FLAG_ACTIVITY_CLEAR_TOP brings an existing
            // PickerActivity forward and closes the activities above it.
            private void openPicker() {
                pausePlayback();
                Intent intent = new Intent(TrimCutActivity.this, PickerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    // ------------------------------------------------------------------
    // GL filter
    // ------------------------------------------------------------------
    private void applyGlFilter() {
        // The filter is built from session values. Skew is the crop origin divided by the video
        // size, scale is the crop size divided by the video size, and a flip negates the matching
        // scale. The session rotation is applied last, after skew and scale.
        TransformFilter transformFilter = new TransformFilter();
        transformFilter.rotate(0);
        transformFilter.skew(
                VideoEditSession.getInstance().getCropX()
                        / VideoEditSession.getInstance().getVideoWidth(),
                VideoEditSession.getInstance().getCropY()
                        / VideoEditSession.getInstance().getVideoHeight());

        float scaleX = VideoEditSession.getInstance().getCropWidth()
                / VideoEditSession.getInstance().getVideoWidth();
        float scaleY = VideoEditSession.getInstance().getCropHeight()
                / VideoEditSession.getInstance().getVideoHeight();

        transformFilter.scale(
                VideoEditSession.getInstance().isFlippedHorizontally() ? scaleX * -1 : scaleX,
                VideoEditSession.getInstance().isFlippedVertically() ? scaleY * -1 : scaleY);
        transformFilter.rotate(VideoEditSession.getInstance().getRotation());
        playerView.setGlFilter(transformFilter);
    }

    // ------------------------------------------------------------------
    // Player init + load
    // ------------------------------------------------------------------
    private void initPlayer() {
        playerView.setVideoSize(
                VideoEditSession.getInstance().getCropWidth(),
                VideoEditSession.getInstance().getCropHeight(),
                VideoEditSession.getInstance().getRotation());
        playerView.setPlayer(new ExoPlayer.Builder(this).build());
        loadingOverlay.setVisibility(View.VISIBLE);
        // Exact seeking makes scrubbing land on the requested position instead of the nearest sync
        // frame.
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);
        setupPlayerListener();
        loadVideoFromSession();
    }

    private void loadVideoFromSession() {
        // With no source URI, a dialog is shown whose action opens the picker, and no media is
        // loaded.
        if (VideoEditSession.getInstance().getSourceUri() == null) {
            new DialogHelper().createDialog(this,
                    R.string.no_video_message, R.string.error_access_message,
                    null, null,
                    view -> onPickerClick(view), null);
        } else {
            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(VideoEditSession.getInstance().getSourceUri());
            MediaItem mediaItem = builder.build();
            // Setting awaitingReady again before prepare makes the next STATE_READY run the full
            // setup for this player.
            awaitingReady = true;
            playerView.getPlayer().setMediaItem(mediaItem);
            playerView.getPlayer().prepare();
        }
    }

    // ------------------------------------------------------------------
    // Re-open the main screen with a saved URI
    // ------------------------------------------------------------------
    private void openMainWithUri(Uri uri) {
        // Restarts MainActivity in a fresh task, with the URI as a string in "path" and
        // "video_picker_on" set to "1", and then finishes this screen.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("path", uri.toString());
        i.putExtra("video_picker_on", "1");
        startActivity(i);
        finish();
    }

    // ------------------------------------------------------------------
    // Apply result
    // ------------------------------------------------------------------
    private void applyTrimResult(long start, long end) {
        // The mode flags are set first, because the edge checks below read isCut() to decide
        // whether a cut must be turned into a trim.
        stopAllScrubs();
        // The four branches pair the current tab with the type of that tab's bar, and set exactly
        // one of the trimmed and cut flags.
        if (mode.equals("advance") && advanceScrubBar.getType().equals("trim")) {
            VideoEditSession.getInstance().setTrimmed(true);
            VideoEditSession.getInstance().setCut(false);
        } else if (mode.equals("advance") && advanceScrubBar.getType().equals("cut")) {
            VideoEditSession.getInstance().setCut(true);
            VideoEditSession.getInstance().setTrimmed(false);
        } else if (mode.equals("simple") && simpleScrubBar.getType().equals("trim")) {
            VideoEditSession.getInstance().setTrimmed(true);
            VideoEditSession.getInstance().setCut(false);
        } else if (mode.equals("simple") && simpleScrubBar.getType().equals("cut")) {
            VideoEditSession.getInstance().setCut(true);
            VideoEditSession.getInstance().setTrimmed(false);
        }

        // A cut that touches either end of the video (within 33 ms, about a frame: a seek to the end
        // lands just before it) is stored as a trim
        if (VideoEditSession.getInstance().isCut() && start <= 33) {
            VideoEditSession.getInstance().setTrimmed(true);
            VideoEditSession.getInstance().setCut(false);
            VideoEditSession.getInstance().setStartTime(end);
            VideoEditSession.getInstance().setEndTime(
                    VideoEditSession.getInstance().getDurationValue());
        } else if (VideoEditSession.getInstance().isCut()
                && end >= VideoEditSession.getInstance().getDurationValue() - 33) {
            VideoEditSession.getInstance().setTrimmed(true);
            VideoEditSession.getInstance().setCut(false);
            VideoEditSession.getInstance().setStartTime(0);
            VideoEditSession.getInstance().setEndTime(start);
        } else {
            // Any other trim or cut stores start and end unchanged; the flags set above tell the
            // caller which one it is.
            VideoEditSession.getInstance().setStartTime(start);
            VideoEditSession.getInstance().setEndTime(end);
        }

        setResult(RESULT_OK, new Intent());
        // The result is set and the player released before finishing.
        playerView.getPlayer().release();
        finish();
        // The same slide-down exit as cancel.
        overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);
    }

    /**
     * Pauses without releasing the player, then opens the picker with FLAG_ACTIVITY_CLEAR_TOP;
     * this activity is not finished here.
     */
    private void onPickerClick(View v) {
        pausePlayback();
        Intent i = new Intent(this, PickerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Used as the OK action of the access-error dialog in onResume.
     */
    private void onBackClick(View v) { onBackPressed(); }

    /**
     * After the default back handling, the cancel click releases the player and sets
     * RESULT_CANCELED.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        cancelButton.performClick();
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------
    @Override public void onEnterAnimationComplete() {
        // Creating the player is put off until the enter transition has ended, and it is skipped
        // when there is no source URI.
        super.onEnterAnimationComplete();
        // Initialise the player only once
        if (playerView.getPlayer() == null
                && VideoEditSession.getInstance().getSourceUri() != null) {
            initPlayer();
        }
    }

    @Override public void onPause() {
        super.onPause();
        // The player is kept here so that playback can continue on return. Release is left to
        // cancel, done or destroy.
        pausePlayback();   // pause only — do NOT release here
    }

    /**
     * Pauses again on stop; the player is still not released here.
     */
    @Override protected void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * Teardown order: pause the GL view, release its filter, hide it, release the player if there
     * is one, then free the shutter sound created by the capture button.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        playerView.onPause();
        if (playerView.getGlFilter() != null) {
            playerView.getGlFilter().release();
        }
        playerView.setVisibility(View.INVISIBLE);
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // When a URI is set but MediaUriUtils reports it unreadable, a dialog is shown whose OK
        // action goes back, and through onBackPressed ends in the cancel path.
        if (VideoEditSession.getInstance().getSourceUri() != null
                && !MediaUriUtils.hasReadableContent(this,
                VideoEditSession.getInstance().getSourceUri())) {
            new DialogHelper().createDialog(this, R.string.dialog_title,
                    R.string.error_access_message,
                    getString(R.string.dialog_ok), null,
                    view -> onBackClick(view), null);
        }
        // With no URI in the session, MainActivity is restarted with the URI saved in
        // AppPreferences.
        if (VideoEditSession.getInstance().getSourceUri() == null) {
            openMainWithUri(new AppPreferences(this).getSavedUri());
        }
        // A new listener is set on every resume; setting it again replaces the previous one.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> onSystemUiChanged(visibility));
    }

    /**
     * Any change to the system UI visibility forces the coordinator container to redraw.
     */
    private void onSystemUiChanged(int visibility) {
        CoordinatorLayout container =
                findViewById(R.id.coordinator_wrapper_container_view);
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            container.invalidate();
        } else {
            container.invalidate();
        }
    }

    // ------------------------------------------------------------------
    // UI init helpers
    // ------------------------------------------------------------------
    private void setupStatusBar() {
        // Turns off the translucent status bar and lets the window draw the bar background, so the
        // color set below is shown.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.settings_status_bar));
    }

    private void setupInitialState() {
        // The trim button starts selected (tag 1, the same convention as selectModeButton), and
        // trim icons are loaded before any cursor move can read them.
        trimModeButton.setTag(1);
        cutModeButton.setTag(0);
        setStartButton.setEnabled(true);
        setEndButton.setEnabled(true);
        // Puts the player's surface in the media-overlay layer, above other surfaces in the
        // window.
        playerView.setZOrderMediaOverlay(true);
        setTrimIcons();
    }

    private void setupClickListeners() {
        // Capture
        captureButton.setOnClickListener(new SingleClickListener() {
            @Override public void onSingleClick(View v) {
                if (shutterSound == null) {
                    shutterSound = new MediaActionSound();
                }
                shutterSound.play(
                        MediaActionSound.SHUTTER_CLICK);
                // The preference is stored as text: only a string that parseBoolean reads as
                // "true" shows the confirm dialog, and any other value captures straight away.
                if (Boolean.parseBoolean(
                        new AppPreferences(TrimCutActivity.this).getShowCaptureDialog())) {
                    new DialogHelper().createDialogWithFlag(
                            TrimCutActivity.this,
                            getString(R.string.capture_confirm_title),
                            R.string.capture_confirm_message, "YES", "NO",
                            view -> onConfirmCapture(view), true,
                            view -> onConfirmPreferenceChanged(view));
                } else {
                    captureFrame();
                }
            }
            private void onConfirmCapture(View v)           { captureFrame(); }
            // A checked box means do not ask again, so "false" is stored and later captures skip
            // the dialog.
            private void onConfirmPreferenceChanged(View v) {
                new AppPreferences(TrimCutActivity.this)
                        .setShowCaptureDialog(String.valueOf(!((CheckBox) v).isChecked()));
            }
        });

        doneButton.setOnClickListener(this::onDoneClick);
        // The tag must be set before anything reads it: stopAllScrubs and onPlayPauseClick call
        // getTag() without a null check.
        playPauseButton.setTag(PlaybackState.NOT_PLAYING);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        trimModeButton.setOnClickListener(this::onTrimModeClick);
        cutModeButton.setOnClickListener(this::onCutModeClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        // Tab switchers
        simpleTabLabel.setOnTouchListener(this::onSimpleTabTouch);
        advanceTabLabel.setOnTouchListener(this::onAdvanceTouch);

        // Switches to the simple tab with a flip of modeContainer around its X axis. The first 100
        // ms half turns it edge-on while narrowing it, the views are swapped while it is edge-on,
        // and the second half turns it back.
        simpleTabLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mode = "simple";
                simpleTabLabel.setTextColor(ContextCompat.getColor(TrimCutActivity.this, R.color.trim_mode_on));
                advanceTabLabel.setTextColor(ContextCompat.getColor(TrimCutActivity.this, R.color.trim_tab_inactive));
                float distance = 8000;
                // The camera distance grows with screen density; the simple tab uses 8000 and the
                // advance tab 25000.
                float scale = getResources().getDisplayMetrics().density * distance;
                modeContainer.setCameraDistance(scale);
                final ObjectAnimator flip1 = ObjectAnimator.ofFloat(modeContainer, "rotationX", 0, 90).setDuration(100);
                final ObjectAnimator flip2 = ObjectAnimator.ofFloat(modeContainer, "rotationX", 90, 0).setDuration(100);
                final ObjectAnimator scale1 = ObjectAnimator.ofFloat(modeContainer, "scaleX", 1, 0.9f).setDuration(100);
                final ObjectAnimator scale2 = ObjectAnimator.ofFloat(modeContainer, "scaleX", 0.9f, 1f).setDuration(100);
                flip1.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        simpleScrubBar.setVisibility(View.VISIBLE);
                        rangeEndLabel.setVisibility(View.VISIBLE);
                        rangeStartLabel.setVisibility(View.VISIBLE);
                        // The listeners in setupSimpleScrub check this INVISIBLE state to decide
                        // whether to mirror changes into the advance bar.
                        advanceContainer.setVisibility(View.INVISIBLE);
                        flip2.start();
                        scale2.start();
                    }
                });
                flip1.start();
                scale1.start();
            }
        });

        advanceTabLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The start and end texts are refreshed from the advance bar before it is shown,
                // since the simple tab may have moved its handles.
                mode = "advance";
                startTimeText.setText(VideoUtils.formatDuration(advanceScrubBar.getStartPosition()));
                endTimeText.setText(VideoUtils.formatDuration(advanceScrubBar.getEndPosition()));
                simpleTabLabel.setTextColor(ContextCompat.getColor(TrimCutActivity.this, R.color.trim_tab_inactive));
                advanceTabLabel.setTextColor(ContextCompat.getColor(TrimCutActivity.this, R.color.trim_mode_on));

                float distance = 25000;
                float scale = getResources().getDisplayMetrics().density * distance;
                modeContainer.setCameraDistance(scale);
                final ObjectAnimator flip1 = ObjectAnimator.ofFloat(modeContainer, "rotationX", 0, 90).setDuration(100);
                final ObjectAnimator flip2 = ObjectAnimator.ofFloat(modeContainer, "rotationX", 90, 0).setDuration(100);
                final ObjectAnimator scale1 = ObjectAnimator.ofFloat(modeContainer, "scaleX", 1, 0.9f).setDuration(100);
                final ObjectAnimator scale2 = ObjectAnimator.ofFloat(modeContainer, "scaleX", 0.9f, 1f).setDuration(100);
                flip1.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hiding the simple bar turns on its mirroring in the advance bar's
                        // listener.
                        simpleScrubBar.setVisibility(View.INVISIBLE);
                        rangeEndLabel.setVisibility(View.INVISIBLE);
                        rangeStartLabel.setVisibility(View.INVISIBLE);
                        advanceContainer.setVisibility(View.VISIBLE);
                        flip2.start();
                        scale2.start();
                    }
                });
                flip1.start();
                scale1.start();
            }
        });
    }

    private void bindViews() {
        doneButton   = findViewById(R.id.done);
        cancelButton = findViewById(R.id.cancel);
        // Done and cancel stay disabled until the simple bar's first seek completes.
        doneButton.setEnabled(false);
        cancelButton.setEnabled(false);

        playerView     = findViewById(R.id.playerView);
        loadingOverlay = findViewById(R.id.loading_overlay);

        setStartButton  = findViewById(R.id.setStart);
        setEndButton    = findViewById(R.id.setEnd);
        playPauseButton = findViewById(R.id.playPause);

        trimModeButton = findViewById(R.id.trimMode);
        trimModeButton.setCustomTextFont(R.font.trim_mode_font);
        cutModeButton  = findViewById(R.id.cutMode);
        cutModeButton.setCustomTextFont(R.font.trim_mode_font);

        simpleTabLabel   = findViewById(R.id.simpleTextView);
        advanceTabLabel  = findViewById(R.id.advanceTextView);

        captureButton = findViewById(R.id.capture);

        simpleScrubBar = findViewById(R.id.timeLine);
        // The simple bar starts visible and the advance container hidden, which matches the
        // starting mode "simple".
        simpleScrubBar.setVisibility(View.VISIBLE);
        advanceScrubBar = findViewById(R.id.timeLine2);

        advanceContainer = findViewById(R.id.container2);
        advanceContainer.setVisibility(View.INVISIBLE);
        modeContainer = findViewById(R.id.concatenateLayout);

        currentTimeText  = findViewById(R.id.currentTime);
        startTimeText    = findViewById(R.id.startValue);
        endTimeText      = findViewById(R.id.endValue);
        startHandleIcon  = findViewById(R.id.leftThumb);
        endHandleIcon    = findViewById(R.id.rightThumb);
        rangeStartLabel  = findViewById(R.id.rangeStart);
        rangeEndLabel    = findViewById(R.id.rangeEnd);
        cursorLabel      = findViewById(R.id.cursorTimeLabel);
    }

    // ------------------------------------------------------------------
    // onCreate
    // ------------------------------------------------------------------
    @Override public void onCreate(Bundle savedInstanceState) {
        // Views are bound first, because every later setup step uses the fields. The player is
        // created later, in onEnterAnimationComplete.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_cut);

        bindViews();
        setupStatusBar();
        setupInitialState();
        setupClickListeners();
        // A click on the simple tab sets mode to "simple", colors the tabs and runs the flip
        // animation, so the screen opens in the simple layout.
        simpleTabLabel.performClick();
    }
}
