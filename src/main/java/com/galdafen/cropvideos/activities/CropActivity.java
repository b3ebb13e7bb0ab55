/*
 * Runs the video crop screen: it plays the shared VideoEditSession's source through a GL-filtered
 * player view, lays a crop rectangle over it, and offers a strip of aspect-ratio presets. onCreate
 * builds the views and ratio strip, and the player is built only when the enter animation
 * completes. The first ready state after loading applies the transform filter, wires the scrub bar
 * and sets up the crop view. The mediaLoading flag keeps play clicks inert until then. On confirm,
 * the crop centre is mapped back to unrotated video coordinates and written to the session before
 * the screen finishes with RESULT_OK; cancel and back finish with RESULT_CANCELED.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;
import R.CropClickListener;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import app.media5.AppPreferences;
import app.media5.DialogHelper;
import app.media5.ExportAnalytics;
import app.media5.MediaUriUtils;
import app.media5.PlaybackErrorHandler;
import app.media5.PlaybackState;
import app.media5.ScreenLayout;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

import app.filter.TransformFilter;

import listener.AnimationListener;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;
import com.galdafen.cropvideos.view.CropImageView;

import java.util.Objects;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import video.Rotation;

public class CropActivity extends AppBaseActivity {
    /**
     * Set by the scrub bar's progress callback to the formatted position it reports.
     */
    public String seekTimeLabel;

    private FrameLayout loadingOverlay;
    private GPUPlayerView playerView;
    private ImageButton playButton;
    private VideoScrubBar scrubBar;
    private AppCompatImageView cancelButton;
    private CropImageView cropImageView;
    private AppCompatTextView sizeText;
    private LinearLayout ratioContainer;
    private HorizontalScrollView ratioScrollView;
    private AppCompatImageView confirmButton;
    private TextView positionText;
    private TextView durationText;

    private TextView selectedRatioText;
    private ImageView selectedRatioIcon;

    private Runnable progressUpdater;
    private Handler handler;
    /**
     * Becomes true on any crop-rectangle change or when a fixed ratio is picked. If it is still
     * false at confirm, the session's crop fields are left untouched.
     */
    private boolean cropChanged = false;
    /**
     * Counts player rebuilds after the matched playback error, capped at 10. Only this class
     * increments it, and it is never reset.
     */
    private int retryCount = 0;
    /**
     * True from loadMediaItem until the first ready state; play clicks are ignored meanwhile.
     */
    private boolean mediaLoading = true;
    /**
     * The last parsed fixed ratio, with ratioHeight below; both start at 1:1.
     */
    private int ratioWidth = 1;
    private int ratioHeight = 1;
    /**
     * Read by progressUpdater, which stops reposting itself once this is true.
     */
    private boolean paused = false;

    /**
     * Must run after setContentView; every later method assumes these fields are set.
     */
    private void bindViews() {
        loadingOverlay = findViewById(R.id.crop_loading_overlay);
        playerView = findViewById(R.id.crop_player_view);
        playButton = findViewById(R.id.crop_inner_play);
        scrubBar = findViewById(R.id.crop_seek_bar);
        cancelButton = findViewById(R.id.crop_cancel);
        cropImageView = findViewById(R.id.crop_view);
        sizeText = findViewById(R.id.crop_text_size);
        ratioContainer = findViewById(R.id.crop_layout_ratios);
        ratioScrollView = findViewById(R.id.crop_hs_ratios);
        confirmButton = findViewById(R.id.crop_confirm_button);
        positionText = findViewById(R.id.crop_text_current_pos);
        durationText = findViewById(R.id.crop_text_duration);
    }

    /**
     * The NOT_PLAYING tag makes the first play click take the start branch.
     */
    private void initUi() {
        playButton.setTag(PlaybackState.NOT_PLAYING);
        OverScrollDecoratorHelper.setUpOverScroll(ratioScrollView);
        sizeText.setText(getSizeLabel());
    }

    /**
     * Inflates one item per entry of R.array.ratio_icons, with its title taken from
     * R.array.ratio_titles at the same index, so ratio_titles needs at least as many entries.
     */
    private void populateRatios() {
        TypedArray ratioIcons = getResources().obtainTypedArray(R.array.ratio_icons);
        // This local shadows the ratioWidth field. It is the per-item width used for scrolling:
        // with a 1080 px screen, a size code of 4 and dpToPx(16) returning 48, it is 270 − 48 =
        // 222.
        int ratioWidth = VideoUtils.getScreenWidth(this) / ScreenLayout.getSizeCode(this) - VideoUtils.dpToPx(this, 16);
        int margin = VideoUtils.dpToPx(this, 0);

        for (int i = 0; i < ratioIcons.length(); i++) {
            View ratioView = getLayoutInflater().inflate(R.layout.item_ratio, ratioContainer, false);
            ImageView ratioIcon = ratioView.findViewById(R.id.crop_ratio_icon);
            TextView ratioText = ratioView.findViewById(R.id.crop_ratio_text);

            // True only for the first item. highlightRatio runs here before the icon has a tag, so
            // it only recolours the text, and the icon keeps the image set from the array below.
            if (selectedRatioText == null) {
                highlightRatio(ratioText, ratioIcon);
            }

            // The index stored as a string; highlightRatio, unhighlightRatio and the scroll
            // arithmetic parse it back.
            ratioIcon.setTag(String.valueOf(i));
            ratioIcon.setImageResource(ratioIcons.getResourceId(i, 0));
            int index = i;
            ratioIcon.setOnClickListener(new CropClickListener(this, ratioIcon, index, ratioText, margin, ratioWidth));
            ((TextView) ratioView.findViewById(R.id.crop_ratio_text)).setText(getResources().getStringArray(R.array.ratio_titles)[i]);
            ratioContainer.addView(ratioView);
        }

        // Returns the TypedArray once all icon ids have been read.
        ratioIcons.recycle();
        playButton.setOnClickListener(v -> onPlayButtonClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    /**
     * Builds the transform from session state: skew is pan divided by frame size, scale is video
     * size divided by frame size and negated per flip, then the session rotation is applied. It
     * runs only from the first ready state, once a player exists.
     */
    private void applyGlFilter() {
        TransformFilter filter = new TransformFilter();
        filter.rotate(0);

        float skewX = (VideoEditSession.getInstance().getPanX() / VideoEditSession.getInstance().getFrameWidth());
        float skewY = (VideoEditSession.getInstance().getPanY() / VideoEditSession.getInstance().getFrameHeight());
        filter.skew(skewX, skewY);

        float scaleX = (VideoEditSession.getInstance().getVideoWidth() / VideoEditSession.getInstance().getFrameWidth());
        float scaleY = (VideoEditSession.getInstance().getVideoHeight() / VideoEditSession.getInstance().getFrameHeight());
        if (VideoEditSession.getInstance().isFlippedHorizontally()) scaleX *= -1;
        if (VideoEditSession.getInstance().isFlippedVertically()) scaleY *= -1;

        filter.scale(scaleX, scaleY);
        filter.rotate(VideoEditSession.getInstance().getRotation());

        playerView.setGlFilter(filter);
    }

    private void loadMediaItem() {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(VideoEditSession.getInstance().getSourceUri());
        MediaItem mediaItem = builder.build();
        // Set before prepare so the state listener's one-time setup fires on the next ready state.
        mediaLoading = true;
        playerView.getPlayer().setMediaItem(mediaItem);
        playerView.getPlayer().prepare();
    }

    /**
     * The crop view shows a blank bitmap with the rotated video's dimensions, so its rectangle is
     * measured in shown video pixels.
     */
    private void setupCropImage() {
        cropImageView.setImageBitmap(createCropBitmap());
        cropImageView.setCropViewSizeChanged((x, y, rect, scale, text) -> onCropChanged(x, y, rect, scale, text));
    }

    /**
     * When the video is not cut, the result is relative to the start time: start 5000 and position
     * 8000 give 3000. When cut, positions at or past the end drop the cut length: start 2000, end
     * 5000, position 7000 give 4000.
     */
    private String formatCurrentTime() {
        String result;
        if (VideoEditSession.getInstance().isCut()) {
            long currentPos = playerView.getPlayer().getCurrentPosition();
            // positions after the cut segment are shifted back by its length
            if (currentPos >= VideoEditSession.getInstance().getEndTime()) {
                long cutDuration = VideoEditSession.getInstance().getEndTime() - VideoEditSession.getInstance().getStartTime();
                result = VideoUtils.formatDuration(currentPos - cutDuration);
            } else {
                result = VideoUtils.formatDuration(currentPos);
            }
        } else {
            result = VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition() - VideoEditSession.getInstance().getStartTime());
        }
        return result;
    }

    /**
     * ARGB_8888 at video size, then rotated: 1920x1080 at 90 degrees becomes 1080x1920.
     */
    private Bitmap createCropBitmap() {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap baseBitmap = Bitmap.createBitmap((int) VideoEditSession.getInstance().getVideoWidth(), (int) VideoEditSession.getInstance().getVideoHeight(), config);
        return rotateBitmap(baseBitmap, VideoEditSession.getInstance().getRotation());
    }

    /**
     * Swaps the dimensions for any rotation other than 0 or 180: 1920x1080 at 90 gives
     * "1080x1920".
     */
    private String getSizeLabel() {
        if (VideoEditSession.getInstance().getRotation() == 0 || VideoEditSession.getInstance().getRotation() == 180) {
            return (int) VideoEditSession.getInstance().getVideoWidth() + "x" + (int) VideoEditSession.getInstance().getVideoHeight();
        } else {
            return (int) VideoEditSession.getInstance().getVideoHeight() + "x" + (int) VideoEditSession.getInstance().getVideoWidth();
        }
    }

    /**
     * The button's tag carries the play state. Starting also needs a player, and the whole click
     * is ignored while media loads.
     */
    private void onPlayButtonClick(View v) {
        if (mediaLoading) return;

        if (playButton.getTag().equals(PlaybackState.PLAYING)) {
            pausePlayback();
            playButton.setTag(PlaybackState.NOT_PLAYING);
        } else {
            if (playerView.getPlayer() != null) {
                startPlayback();
                playButton.setTag(PlaybackState.PLAYING);
            }
        }
    }

    private void onCancelClick(View v) {
        pausePlayback();
        // The player is released here, before finishing, rather than waiting for onDestroy.
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
        // The exit animation is set after finish so it applies to this screen's closing
        // transition.
        overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);
    }

    /**
     * Rejects a crop under 100 in either side of the actual crop rect with a dialog. Otherwise it
     * proceeds, and applyCropAndFinish repeats the check only when cropChanged is set.
     */
    private void onConfirmClick(View v) {
        pausePlayback();
        RectF crop = cropImageView.getActualCropRect();

        if (crop.height() < 100 || crop.width() < 100) {
            new DialogHelper().createDialog(this, R.string.dialog_title, R.string.message_crop_small, null, null, null, null);
        } else {
            applyCropAndFinish();
        }
    }

    /**
     * Ignores the callback arguments and rereads the actual crop rect. 1079.6 by 607.4 shows as
     * "1080x607". The label is posted through runOnUiThread so the update happens on the UI
     * thread.
     */
    private void onCropChanged(float x, float y, RectF rect, float scale, String text) {
        RectF crop = cropImageView.getActualCropRect();
        cropChanged = true;
        String newSize = Math.round(crop.width()) + "x" + Math.round(crop.height());
        runOnUiThread(() -> setSizeText(newSize));
    }

    /**
     * OK on the access-error dialog goes back, which also runs the cancel path.
     */
    private void onDialogBackClick(View v) {
        onBackPressed();
    }

    /**
     * Redraws the root layout whenever system UI visibility changes.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        ((CoordinatorLayout) findViewById(R.id.coordinatorLayout)).invalidate();
    }

    /**
     * Reselecting the current icon does nothing. Index 0 frees the aspect ratio and restores the
     * full-size label without touching cropChanged; other indexes lock a W:H ratio.
     */
    private void selectRatio(ImageView iconView, int index, TextView textView, int margin, int width, View ratioView) {
        if (selectedRatioIcon != null && iconView == selectedRatioIcon) return;

        String ratioLabel;
        if (index == 0) {
            // Briefly fixes the view to 1:1 and then unfixes it, so the crop view is given a 1:1
            // ratio before switching to free size.
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(false);
            sizeText.setText(getSizeLabel());
            ratioLabel = "Free Size";
        } else {
            cropChanged = true;
            cropImageView.setFixedAspectRatio(true);
            // Entries in R.array.ratios must read "W:H" with integers. Index 0 is never parsed.
            // Index 1 (original) takes the shown video's own "WxH".
            String ratio = index == 1 ? getSizeLabel().replace('x', ':') : getResources().getStringArray(R.array.ratios)[index];
            // "16:9" splits into 16 and 9. The original entry built from "1080x1920" gives 1080
            // and 1920.
            ratioWidth = Integer.parseInt(ratio.split(":")[0]);
            ratioHeight = Integer.parseInt(ratio.split(":")[1]);
            cropImageView.setAspectRatio(ratioWidth, ratioHeight);
            ratioLabel = String.format("%d:%d", ratioWidth, ratioHeight);
        }

        // Records "Free Size" or the "W:H" label for export analytics.
        ExportAnalytics.getInstance().aspectRatio = ratioLabel;
        // The previous selection is never null here, because populateRatios highlights the first
        // item.
        unhighlightRatio(selectedRatioText, selectedRatioIcon);
        highlightRatio(textView, iconView);

        // centre the selected item in the scroll view
        int screenWidth = VideoUtils.getScreenWidth(this);
        // Each item spans width plus two margins, and the target is the centre of the item at the
        // tag's index. With margin 0, width 222, index 3 and a 1080 screen: 222·3 + 111 = 777, so
        // the scroll goes to 777 − 540 = 237. The width/2 division is integer division, so an odd
        // width of 223 still adds 111.
        int scrollTo = margin * 2 + width;
        scrollTo = scrollTo * Integer.parseInt(iconView.getTag().toString()) + Math.round(width / 2) + margin + margin;
        ratioScrollView.smoothScrollTo(scrollTo - screenWidth / 2, 0);
        selectedRatioIcon = iconView;
    }

    /**
     * Static bridge that lets code outside this class run the private selectRatio on a given
     * activity.
     */
    public static void onRatioItemClick(CropActivity activity, ImageView iconView, int index, TextView textView, int margin, int width, View ratioView) {
        activity.selectRatio(iconView, index, textView, margin, width, ratioView);
    }

    /**
     * Text tag "1" marks the active item. Icons with tag 0 to 10 get their "on" drawable, and any
     * other index keeps its current image.
     */
    private void highlightRatio(TextView textView, ImageView iconView) {
        textView.setTag("1");
        textView.setTextColor(ContextCompat.getColor(this, R.color.ratio_text_color_active));
        selectedRatioText = textView;

        if (iconView.getTag() != null) {
            int iconIndex = Integer.parseInt(iconView.getTag().toString());
            if (iconIndex == 0) iconView.setImageResource(R.drawable.ic_crop_free_on);
            else if (iconIndex == 1) iconView.setImageResource(R.drawable.ic_crop_original_on);
            else if (iconIndex == 2) iconView.setImageResource(R.drawable.ic_crop_16_9_on);
            else if (iconIndex == 3) iconView.setImageResource(R.drawable.ic_crop_9_16_on);
            else if (iconIndex == 4) iconView.setImageResource(R.drawable.ic_crop_4_3_on);
            else if (iconIndex == 5) iconView.setImageResource(R.drawable.ic_crop_3_4_on);
            else if (iconIndex == 6) iconView.setImageResource(R.drawable.ic_crop_3_2_on);
            else if (iconIndex == 7) iconView.setImageResource(R.drawable.ic_crop_square_on);
            else if (iconIndex == 8) iconView.setImageResource(R.drawable.ic_crop_2_3on);
            else if (iconIndex == 9)iconView.setImageResource(R.drawable.ic_crop_5_4_on);
            else if (iconIndex == 10) iconView.setImageResource(R.drawable.ic_crop_4_5_on);
        }

        selectedRatioIcon = iconView;
    }

    /**
     * Mirror of highlightRatio with tag "0" and the "off" drawables. It parses the icon tag, which
     * populateRatios gives to every icon.
     */
    private void unhighlightRatio(TextView textView, ImageView iconView) {
        textView.setTag("0");
        textView.setTextColor(ContextCompat.getColor(this, R.color.ratio_text_color_inactive));

        int iconIndex = Integer.parseInt(iconView.getTag().toString());
        if (iconIndex == 0) iconView.setImageResource(R.drawable.ic_crop_free_off);
        else if (iconIndex == 1) iconView.setImageResource(R.drawable.ic_crop_original_off);
        else if (iconIndex == 2) iconView.setImageResource(R.drawable.ic_crop_16_9_off);
        else if (iconIndex == 3) iconView.setImageResource(R.drawable.ic_crop_9_16_off);
        else if (iconIndex == 4) iconView.setImageResource(R.drawable.ic_crop_4_3_off);
        else if (iconIndex == 5) iconView.setImageResource(R.drawable.ic_crop_3_4_off);
        else if (iconIndex == 6) iconView.setImageResource(R.drawable.ic_crop_3_2_off);
        else if (iconIndex == 7) iconView.setImageResource(R.drawable.ic_crop_square_off);
        else if (iconIndex == 8) iconView.setImageResource(R.drawable.ic_crop_2_3iff);
        else if (iconIndex == 9) iconView.setImageResource(R.drawable.ic_crop_5_4_off);
        else if (iconIndex == 10) iconView.setImageResource(R.drawable.ic_crop_4_5_off);
    }

    /**
     * Runs once per load, from the first ready state. The one-shot listener waits for the first
     * seek discontinuity, then hides the overlay, shows the crop view and removes itself. It then
     * clicks play, which starts playback because mediaLoading is already false and the tag is
     * NOT_PLAYING, and finally enables confirm and cancel.
     */
    private void setupScrubBar() {
        scrubBar.setMediaPlayer(playerView.getPlayer());
        playerView.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    loadingOverlay.setVisibility(View.INVISIBLE);
                    cropImageView.setVisibility(View.VISIBLE);
                    playerView.getPlayer().removeListener(this);
                    playButton.performClick();
                    confirmButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }
            }
        });

        playerView.getPlayer().seekTo(1);
        // A trimmed video starts at its start time in "trim" mode. A cut video starts at 0 in
        // "cut" mode, and an unedited one starts at 0 with an empty mode string.
        if (VideoEditSession.getInstance().isTrimmed()) {
            playerView.getPlayer().seekTo((int) VideoEditSession.getInstance().getStartTime());
            scrubBar.setBitmap("trim");
        } else if (VideoEditSession.getInstance().isCut()) {
            playerView.getPlayer().seekTo(0);
            scrubBar.setBitmap("cut");
        } else {
            playerView.getPlayer().seekTo(0);
            scrubBar.setBitmap("");
        }

        // Created once, on the thread running this setup, and reused if the player is rebuilt.
        if (handler == null) handler = new Handler();
        // Reposts itself while the scrub progress is below the duration and playback is not
        // paused. It updates the position text only for videos that are not cut. Exceptions are
        // printed rather than rethrown, and once the repost has happened, an error in the text
        // update does not stop the loop.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerView.getPlayer() == null) return;
                    if (scrubBar.getProgress() < playerView.getPlayer().getDuration() && !paused) {
                        handler.post(this);
                    }
                    if (!VideoEditSession.getInstance().isCut()) {
                        positionText.setText(formatCurrentTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        scrubBar.setOnAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart() { }

            @Override
            public void onAnimationEnd() {
                playButton.setImageResource(R.drawable.ic_play);
                playButton.setTag(PlaybackState.NOT_PLAYING);
                paused = true;
                scrubBar.animator = null;
            }
        });

        // Dragging pauses playback, and both labels follow the dragged position. The shouldSeek
        // flag is not used here.
        scrubBar.setOnSeekBarChangeListener(new VideoScrubBar.ScrubListener() {
            @Override
            public void start() {
                pausePlayback();
                playButton.setTag(PlaybackState.NOT_PLAYING);
            }

            @Override
            public void progress(long position, boolean shouldSeek) {
                positionText.setText(VideoUtils.formatDuration(position));
                seekTimeLabel = VideoUtils.formatDuration(position);
            }

            @Override
            public void stop() {
                pausePlayback();
            }
        });

        resetScrubBar();
        // The total shown is the session end time.
        durationText.setText(" / " + VideoUtils.formatDuration(VideoEditSession.getInstance().getEndTime()));
    }

    private void resetScrubBar() {
        VideoEditSession.getInstance();
        scrubBar.animator = null;
    }

    private void addPlayerListener() {
        // The error check matches the message text exactly; any other error, or the 11th
        // occurrence, goes to PlaybackErrorHandler, whose retry returns to the picker.
        playerView.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // rebuild the player a limited number of times for this error
                if (Objects.equals(error.getMessage(), "java.lang.IllegalArgumentException") && retryCount < 10) {
                    playButton.setTag(PlaybackState.NOT_PLAYING);
                    // setupPlayer releases this player and builds a new one with a fresh listener,
                    // so this listener goes with the old player.
                    setupPlayer();
                    retryCount++;
                } else {
                    new PlaybackErrorHandler(CropActivity.this, view -> onRetryClick(view))
                            .showError(error, CropActivity.class.getName());
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // State 3 is Player.STATE_READY. Clearing mediaLoading makes this setup run once
                // per loadMediaItem, in the order filter, scrub bar, crop view.
                if (mediaLoading && playbackState == 3) {
                    playerView.onResume();
                    playerView.setVisibility(View.VISIBLE);
                    mediaLoading = false;
                    applyGlFilter();
                    setupScrubBar();
                    setupCropImage();
                }
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing picker instance and finishes the activities above
     * it.
     */
    private void onRetryClick(View v) {
        pausePlayback();
        Intent intent = new Intent(CropActivity.this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the main screen in a fresh task with this one finished,
     * passing the URI string as "path".
     */
    private void returnToMain(Uri uri) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("path", uri.toString());
        intent.putExtra("video_picker_on", "1");
        startActivity(intent);
        finish();
    }

    /**
     * The stored cropX/cropY are the crop centre's offset from the video centre, plus pan. For
     * 1920x1080 at rotation 0, a crop with left 460, top 240 and size 1000x600 has its centre at
     * (960,540), so the offset is (0,0) and only the pan remains.
     */
    private void applyCropAndFinish() {
        if (cropChanged) {
            RectF crop = cropImageView.getActualCropRect();
            if (crop.height() < 100 || crop.width() < 100) {
                new DialogHelper().createDialog(this, R.string.dialog_title, R.string.message_crop_small, null, null, null, null);
                return;
            }
            float cropX, cropY, cropWidth, cropHeight;

            // map the crop centre back into the unrotated video coordinates
            if (VideoEditSession.getInstance().getRotation() == Rotation.NORMAL.getRotation() ||
                    VideoEditSession.getInstance().getRotation() == Rotation.ROTATION_180.getRotation()) {

                double centerX = crop.width() / 2;
                double centerY = crop.height() / 2;
                Point rotatedPoint = rotatePoint(crop.left + centerX, crop.top + centerY,
                        VideoEditSession.getInstance().getVideoWidth() / 2, VideoEditSession.getInstance().getVideoHeight() / 2,
                        -VideoEditSession.getInstance().getRotation());

                // The flips mirror the offset, matching the negated scales in applyGlFilter.
                if (VideoEditSession.getInstance().isFlippedHorizontally()) rotatedPoint.x *= -1;
                if (VideoEditSession.getInstance().isFlippedVertically()) rotatedPoint.y *= -1;

                cropX = rotatedPoint.x + VideoEditSession.getInstance().getPanX();
                cropY = rotatedPoint.y + VideoEditSession.getInstance().getPanY();
                cropWidth = (float) crop.width();
                cropHeight = (float) crop.height();

                VideoEditSession.getInstance().setCropped(true);
                VideoEditSession.getInstance().setCropX(cropX);
                VideoEditSession.getInstance().setCropY(cropY);
                VideoEditSession.getInstance().setCropWidth(cropWidth);
                VideoEditSession.getInstance().setCropHeight(cropHeight);
                VideoEditSession.getInstance().setPanX(VideoEditSession.getInstance().getPanX());
                VideoEditSession.getInstance().setPanY(VideoEditSession.getInstance().getPanY());
            } else {
                double centerX = crop.width() / 2;
                double centerY = crop.height() / 2;
                // For 90 and 270, the pivot uses the swapped halves because the crop view is in
                // rotated coordinates: a 1920x1080 video at 90 pivots at (540,960).
                Point rotatedPoint = rotatePoint(crop.left + centerX, crop.top + centerY,
                        VideoEditSession.getInstance().getVideoHeight() / 2, VideoEditSession.getInstance().getVideoWidth() / 2,
                        -VideoEditSession.getInstance().getRotation());

                if (VideoEditSession.getInstance().isFlippedHorizontally()) rotatedPoint.x *= -1;
                if (VideoEditSession.getInstance().isFlippedVertically()) rotatedPoint.y *= -1;

                cropX = rotatedPoint.x + VideoEditSession.getInstance().getPanX();
                cropY = rotatedPoint.y + VideoEditSession.getInstance().getPanY();
                cropWidth = (float) crop.width();
                cropHeight = (float) crop.height();

                VideoEditSession.getInstance().setCropped(true);
                VideoEditSession.getInstance().setCropX(cropX);
                VideoEditSession.getInstance().setCropY(cropY);
                // Width and height are stored swapped, back into the unrotated video's
                // orientation.
                VideoEditSession.getInstance().setCropWidth(cropHeight);
                VideoEditSession.getInstance().setCropHeight(cropWidth);
                VideoEditSession.getInstance().setPanX(VideoEditSession.getInstance().getPanX());
                VideoEditSession.getInstance().setPanY(VideoEditSession.getInstance().getPanY());
            }
        }

        // The player is released before the screen finishes with RESULT_OK.
        playerView.getPlayer().release();
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.anim_no_move, R.anim.anim_slide_out_down);
    }

    /**
     * Clearing translucency and enabling system-bar backgrounds are both needed for
     * setStatusBarColor to apply the black colour.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
    }

    /**
     * The view gets the size and rotation first, then any old player is released and replaced.
     * Exact seeking makes seeks land on the requested frame. The overlay stays visible until the
     * first seek discontinuity, and the listener is attached before prepare so the ready state is
     * observed.
     */
    private void setupPlayer() {
        playerView.setVideoSize(VideoEditSession.getInstance().getVideoWidth(), VideoEditSession.getInstance().getVideoHeight(), VideoEditSession.getInstance().getRotation());
        if (playerView.getPlayer() != null) playerView.getPlayer().release();
        playerView.setPlayer(new ExoPlayer.Builder(this).build());
        loadingOverlay.setVisibility(View.VISIBLE);
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);
        addPlayerListener();
        loadMediaItem();
    }

    /**
     * Public and null-tolerant. It resets the button, sets paused and tells the scrub bar to stop
     * progress; the player itself is not called here.
     */
    public void pausePlayback() {
        if (playButton != null) {
            playButton.setTag(PlaybackState.NOT_PLAYING);
            playButton.setImageResource(R.drawable.ic_play);
        }
        paused = true;
        if (scrubBar != null) scrubBar.stopProgress();
    }

    /**
     * Needs progressUpdater from setupScrubBar. The mediaLoading gate in onPlayButtonClick ensures
     * that setup has run before a click gets here.
     */
    private void startPlayback() {
        paused = false;
        scrubBar.startProgress();
        playButton.setImageResource(R.drawable.ic_pause);
        new Handler(Looper.getMainLooper()).post(progressUpdater);
    }

    /**
     * Rotates with filtering. A 90-degree angle swaps the bitmap's width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Rotates (x,y) about the centre and returns the offset from the centre, not re-added,
     * truncated toward zero. For (1060,540) about (960,540) at 90 degrees: dx is 100 and dy is 0,
     * giving (0,100), since cos 90° times 100 is about 6e-15 and truncates to 0.
     */
    private Point rotatePoint(double x, double y, double centerX, double centerY, double angle) {
        double radians = angle * Math.PI / 180.0D;
        int newX = (int) (Math.cos(radians) * (x - centerX) - Math.sin(radians) * (y - centerY));
        int newY = (int) (Math.sin(radians) * (x - centerX) + Math.cos(radians) * (y - centerY));
        return new Point(newX, newY);
    }

    private void setSizeText(String sizeLabel) {
        sizeText.setText(sizeLabel);
    }

    /**
     * The content view must be set before bindViews. Player creation is deferred to
     * onEnterAnimationComplete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setupStatusBar();
        bindViews();
        initUi();
        populateRatios();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An unreadable source shows a dialog whose OK runs the back and cancel path. A missing
        // source sends the user to the main screen with the saved URI instead.
        if (VideoEditSession.getInstance().getSourceUri() != null && !MediaUriUtils.hasReadableContent(this, VideoEditSession.getInstance().getSourceUri())) {
            new DialogHelper().createDialog(this, R.string.dialog_title, R.string.error_access_message,
                    getString(R.string.dialog_ok), null, v -> onDialogBackClick(v), null);
        }
        if (VideoEditSession.getInstance().getSourceUri() == null) {
            returnToMain(new AppPreferences(this).getSavedVideoUri());
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiVisibilityChanged(visibility));
    }

    /**
     * Pauses the GL view, releases its filter and the player, and hides the view before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.onPause();
            if (playerView.getGlFilter() != null) {
                playerView.getGlFilter().release();
            }
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().release();
            }
            playerView.setVisibility(View.INVISIBLE);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always pauses.
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        // Also runs the cancel path, so the player is released and a canceled result is set.
        super.onBackPressed();
        if (cancelButton != null) {
            cancelButton.performClick();
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Builds the player only once, after the enter transition, and only when a source URI
        // exists.
        if (playerView.getPlayer() == null && VideoEditSession.getInstance().getSourceUri() != null) {
            setupPlayer();
        }
    }
}
