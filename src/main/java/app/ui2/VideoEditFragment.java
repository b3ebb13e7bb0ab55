/*
 * Runs the video editing screen. It builds an ExoPlayer inside a GPU player view for the session's
 * source video, draws crop, flip, rotation, colour filter and blur through a GL filter chain, and
 * keeps a scrub bar and two time labels in step with playback. The trim, flip, crop and blur
 * buttons release the player and start their activity for a result, and the blur button also
 * passes its saved settings as extras. When the tool activity returns, onActivityResult calls
 * loadPlayer, and the player listener's first STATE_READY runs setupScrubBar and setupFilters.
 * Edit state lives in the VideoEditSession and BlurManager singletons. The two play buttons are
 * kept in sync through view tags, and the loading flag blocks play until the media is ready.
 */
package app.ui2;

import ads.AdCallback;
import listener.AnimationListener;
import ads.InterstitialAdManager;
import app.result.AudioResultBuilder;
import blur.BlurManager;
import app.media5.AdDisplayHelper;
import app.media5.AppPreferences;
import app.media5.DialogHelper;
import app.media5.ExportAnalytics;
import app.media5.MediaUriUtils;
import app.media5.PanelAnimator;
import app.media5.PlaybackErrorHandler;
import app.media5.PlaybackState;
import app.media5.PlayerHolder;
import app.media5.PurchaseGate;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;
import app.filter.FilterChain;
import app.filter.TransformFilter;
import app.media.FrameRate;
import app.media.VideoQuality;
import app.permission.MediaPermissionRequest;
import app.permission.MediaPicker;
import share.ShareDialog;
import app.util.AudioData;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.CropActivity;
import com.galdafen.cropvideos.activities.ExportActivity;
import com.galdafen.cropvideos.activities.FlipRotateActivity;
import com.galdafen.cropvideos.activities.MainActivity;
import com.galdafen.cropvideos.activities.PickerActivity;
import com.galdafen.cropvideos.activities.TrimCutActivity;
import com.galdafen.cropvideos.activities.TutorialActivity;
import com.galdafen.cropvideos.blur.BlurActivity;
import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoEditFragment extends Fragment implements ShareDialog.ShareListener {
    /**
     * Tag "1" means playing and "0" means paused; onPlayPauseClick and the export handler branch
     * on this tag.
     */
    public ImageButton playPauseButton;
    protected Toolbar toolbar;
    GPUPlayerView playerView;
    private TextView scrubLabel;
    VideoScrubBar scrubBar;
    private AppPreferences mediaHelper;
    HorizontalScrollView scrollEditors;
    private RelativeLayout containerLayout;
    private CoordinatorLayout containerCoordinatorLayout;
    private ImageView trimButton, flipButton, cropButton, blurButton, tutorialButton;
    private Handler playbackHandler;
    private Runnable playbackProgressRunnable;
    private VideoEditSession editSession;
    private FilterChain youtubeZoomEffect;
    /**
     * Request code for the export activity started in onExportSelected; onActivityResult reloads
     * the player when that activity returns.
     */
    private final int CODE_CAMERA_REQUEST = 1099;
    private MediaPicker mediaPicker;
    private MediaPermissionRequest musicPicker;
    private AudioTrimController controller;
    private Player.Listener playerListener;
    /**
     * While true, the progress runnable stops re-posting itself. startPlayback clears it;
     * pausePlayback and the scrub bar's animation end set it.
     */
    private boolean progressStopped = true;
    private FilterController sessionHelper;
    PanelAnimator overlayHelper;
    ConstraintLayout overlayLayout;
    ImageButton clearButton, resetButton, exportButton;
    ImageButton helpButton;
    /**
     * loading is set before prepare and cleared on the first STATE_READY, and both play handlers
     * ignore clicks while it is true. firstLoad makes setupScrubBar auto-click play once after
     * each player build.
     */
    private boolean loading = true, firstLoad = true;
    /**
     * Player position captured by pausePlayback; restoreScrubPosition moves the thumb there, then
     * zeroes it.
     */
    private long savedSeekPosition = 0;
    private TextView videoLengthLabel;
    private TextView durationLabel;
    /**
     * Set by a successful trim result and cleared by a cancelled crop or flip; when true,
     * setupScrubBar and restoreScrubPosition rewind the thumb and player to the start.
     */
    private boolean resetTimeline = false;
    /**
     * Counts automatic reloads after player errors. It is capped at 10 in the player listener and
     * reset in the last branch of onActivityResult.
     */
    private int playerErrorCount = 0;
    /**
     * Set when an audio result arrives, so the next setupScrubBar rewinds the timeline once and
     * then clears it.
     */
    private boolean recentlyAddedAudio = false;

    /**
     * Blur settings sent to and received from BlurActivity, and kept in the saved instance state
     * under the same keys.
     */
    private BlurData blurData;
    private MaskData maskData;
    private float blurValue;
    private int itemPosition, shapePosition;
    private boolean switchChecked = true;

    private int adCount = 0;
    /**
     * Horizontal offset added to the thumb's X to place scrubLabel; in cut mode it also shifts the
     * time computed from the thumb. restoreScrubPosition recomputes it, and loadMediaInfo zeroes
     * it for videos over an hour.
     */
    private float thumbOffset = 8;
    private ImageButton playButton;


    public VideoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the positive action for the clear dialog and the error dialogs, so confirming any of
     * them goes through scheduleReset and returns to the picker.
     */
    private View.OnClickListener createClickListener() {

        View.OnClickListener onNegative = view -> {
            scheduleReset(view);
        };
        return onNegative;
    }

    /**
     * Does nothing until the audio controller exists. It calls PlayerHolder.releasePlayer, then
     * sets the session's audio to defaults: no URI, a 0–0 range and volume 1.
     */
    private void resetEditorControls() {
        if (controller == null) return;

        PlayerHolder.releasePlayer();

        VideoEditSession.getInstance().setAudioUri(null);
        VideoEditSession.getInstance().setAudioStart(0);
        VideoEditSession.getInstance().setAudioEnd(0);
        VideoEditSession.getInstance().setAudioVolume(1);
    }

    /**
     * Zeroing savedSeekPosition first means the next restoreScrubPosition puts the thumb at the
     * start, unless the session is trimmed.
     */
    private void releaseEditSession() {
        savedSeekPosition = 0;
        editSession.reset();
        BlurManager.getInstance().reset();
    }

    /**
     * Marks playback as running, asks the scrub bar to start progress and posts refreshTimeline
     * after the bar's pending layout so the audio controller resumes. It then sets the pause icon
     * with tag "1" and starts the progress runnable on the main looper.
     */
    private void startPlayback() {
        progressStopped = false;
        if (scrubBar != null) {
            scrubBar.startProgress();
            playButton.setImageResource(R.drawable.play_video);
            scrubBar.post(this::refreshTimeline);
        }
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.ic_pause1);
            playPauseButton.setTag("1");
        }
        if (playbackProgressRunnable != null) {
            new Handler(Looper.getMainLooper()).post(playbackProgressRunnable);
        }
    }

    /**
     * Does nothing once the fragment is detached. Setting loading before prepare makes the
     * listener's STATE_READY branch run setup exactly once for this item.
     */
    private void prepareMediaItem() {

        if (getContext() == null) return;


        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(VideoEditSession.getInstance().getSourceUri());
        MediaItem mediaItem = mediaItemBuilder.build();

        loading = true;
        playerView.getPlayer().setMediaItem(mediaItem);
        playerView.getPlayer().prepare();

    }

    /**
     * Chooses the thumb position. A trimmed session jumps to the trim start, a cut session to 0,
     * and otherwise the position saved on pause is used. With resetTimeline set, the player is
     * also rewound.
     */
    private void restoreScrubPosition() {
        scrubBar.pendingPosition = null;

        if (editSession == null) return;

        if (editSession.isTrimmed()) {
            savedSeekPosition = editSession.getStartTime();
        } else if (editSession.isCut()) {
            savedSeekPosition = 0;
        }

        if (resetTimeline) {
            resetTimeline();
        } else {
            scrubBar.setThumbPosition(savedSeekPosition);

            // Both labels show the player's position mapped to output time by
            // formatCurrentPosition.
            scrubLabel.setText(formatCurrentPosition());
            videoLengthLabel.setText(formatCurrentPosition());
            savedSeekPosition = 0;
        }
        View thumb = getView().findViewById(R.id.timeAnchor);
        // getWidth() / 3 is integer division, so a label 100 px wide with the anchor at X 120
        // gives an offset of 120 − 33 = 87; the label then sits at thumb X + 87.
        float centeredX = thumb.getX() - (scrubLabel.getWidth() / 3);
        thumbOffset = centeredX;
        // The thumb may not exist before the bar is laid out, so the label is only moved when it
        // does.
        if (scrubBar.thumb != null) {
            scrubLabel.setX(scrubBar.thumb.getX() + centeredX);
        }
    }

    /**
     * Passes the application's premium flag to the interstitial manager; the callback only defers
     * to the interface's default.
     */
    private void showAd() {
        boolean isPremium = ((VideoCropApplication) getActivity().getApplicationContext()).isPremium();
        InterstitialAdManager.getInstance().showAd((Activity) requireContext(), isPremium, new AdCallback() {
            @Override
            public void onAdFinished() {
                AdCallback.super.onAdFinished();

            }
        });
    }

    /**
     * Sizes the view to the crop and rotation, then builds a transform whose skew and scale are
     * the crop offset and crop size as fractions of the full video size.
     */
    private void setupFilters() {
        playerView.setVideoSize(VideoEditSession.getInstance().getCropWidth(), VideoEditSession.getInstance().getCropHeight(),
                VideoEditSession.getInstance().getRotation());
        TransformFilter transformEffect = new TransformFilter();
        transformEffect.rotate(0);
        float shearX = VideoEditSession.getInstance().getCropX() / VideoEditSession.getInstance().getVideoWidth();
        float shearY = VideoEditSession.getInstance().getCropY() / VideoEditSession.getInstance().getVideoHeight();
        transformEffect.skew(shearX, shearY);
        float scaleX = VideoEditSession.getInstance().getCropWidth() / VideoEditSession.getInstance().getVideoWidth();
        float scaleY = VideoEditSession.getInstance().getCropHeight() / VideoEditSession.getInstance().getVideoHeight();

        // A flip is done by negating that axis's scale before rotation is applied.
        if (VideoEditSession.getInstance().isFlippedHorizontally()) scaleX *= -1;
        if (VideoEditSession.getInstance().isFlippedVertically()) scaleY *= -1;
        transformEffect.scale(scaleX, scaleY);
        transformEffect.rotate(VideoEditSession.getInstance().getRotation());
        // Filter order is transform first, then the session's colour filter if one is set, then
        // blur if BlurManager is enabled. The list is rebuilt on every call, so a blur that was
        // switched off does not stay in the chain.
        List appliedFilters = new ArrayList<>();
        appliedFilters.add(transformEffect);
        if (VideoEditSession.getInstance().getFilter() != null) {
            appliedFilters.add(VideoEditSession.getInstance().getFilter().getGlFilter());
        }
        if (BlurManager.getInstance().isEnabled()) {
            appliedFilters.add(BlurManager.getInstance().createEffect(requireContext()));
        }
        youtubeZoomEffect = new FilterChain(appliedFilters);
        playerView.setGlFilter(youtubeZoomEffect);
        // loadPlayer disabled these buttons, so they come back only once the filter chain is
        // attached.
        enableControls();
    }

    /**
     * Maps the player's position to time in the output. In cut mode, positions at or past the cut
     * end have the cut length removed. For a cut from 10000 to 25000 with the player at 30000, the
     * label shows 30000 − 15000 = 15000. Otherwise the start time is subtracted, so a trim
     * starting at 5000 with the player at 12000 shows 7000.
     */
    private String formatCurrentPosition() {
        String label = "";


        if (VideoEditSession.getInstance().isCut()) {
            long position = playerView.getPlayer().getCurrentPosition();
            if (position >= VideoEditSession.getInstance().getEndTime()) {
                long actualLength =
                        VideoEditSession.getInstance().getEndTime() -
                        VideoEditSession.getInstance().getStartTime();
                position -= actualLength;
            }
            label = VideoUtils.formatDuration(position);
        } else {
            label = VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition() - VideoEditSession.getInstance().getStartTime());
        }
        return label;
    }

    /**
     * Blocks clear, export, reset and help while a new player loads; setupFilters turns them back
     * on.
     */
    private void disableControls() {
        clearButton.setEnabled(false);
        exportButton.setEnabled(false);
        resetButton.setEnabled(false);
        helpButton.setEnabled(false);

    }

    private void enableControls() {
        clearButton.setEnabled(true);
        exportButton.setEnabled(true);
        resetButton.setEnabled(true);
        helpButton.setEnabled(true);
    }

    /**
     * Needs the inflated view. The field names differ from the ids: resetButton is
     * R.id.clearButton and clearButton is R.id.closeSession.
     */
    private void bindViews() {
        playerView = getView().findViewById(R.id.videoPlayer);
        trimButton = getView().findViewById(R.id.trimButton);
        containerCoordinatorLayout = getView().findViewById(R.id.container);
        scrubLabel = getView().findViewById(R.id.currentTime);
        playPauseButton = getView().findViewById(R.id.playPauseButton);
        clearButton = getView().findViewById(R.id.closeSession);
        resetButton = getView().findViewById(R.id.clearButton);
        scrubBar = getView().findViewById(R.id.videoScrubber);
        exportButton = getView().findViewById(R.id.exportButton);
        flipButton = getView().findViewById(R.id.flipButton);
        cropButton = getView().findViewById(R.id.cropButton);
        blurButton = getView().findViewById(R.id.blurButton);

        containerLayout = getView().findViewById(R.id.layoutOverlay);


        scrollEditors = getView().findViewById(R.id.scrollView);
        tutorialButton = getView().findViewById(R.id.tutorialButton);
        helpButton = getView().findViewById(R.id.helpButton);

        playButton = getView().findViewById(R.id.playButton1);
        // playButton starts tagged PLAYING, which onPlaybackToggle compares against.
        playButton.setTag(PlaybackState.PLAYING);

        videoLengthLabel = getView().findViewById(R.id.currentTimeLabel);
        durationLabel = getView().findViewById(R.id.mediaDurationLabel);
    }

    private void createSessionHelper() {
        sessionHelper = new FilterController(getActivity(), this);
    }

    private void createEditor() {
        // Takes the pickers built in onCreate, so onCreate has to run before initViews.
        controller = new AudioTrimController(getActivity(), this, mediaPicker, musicPicker);
    }

    private void setupClickListeners() {
        // Each tool button pauses, detaches the listener and releases the player before it
        // launches, so no player is left running during the tool; loadPlayer builds a new one on
        // return.
        trimButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pausePlayback();
                playerView.onPause();

                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().removeListener(playerListener);
                    playerView.getPlayer().release();
                }

                if (overlayHelper != null) {
                    overlayHelper.scrollToIndex(scrollEditors, trimButton, 1);
                }


                // actionsEnabled stops a second launch before the tool opens; onResume sets it
                // back to true.
                if (actionsEnabled) {
                    Intent intent = new Intent(getActivity(), TrimCutActivity.class);
                    // Request code 1000: onActivityResult sets resetTimeline on RESULT_OK, shows
                    // an ad and reloads the player.
                    startActivityForResult(intent, 1000);
                    actionsEnabled = false;

                }

                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

            }
        });

        flipButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pausePlayback();
                playerView.onPause();

                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().removeListener(playerListener);
                    playerView.getPlayer().release();
                }

                if (overlayHelper != null) {
                    overlayHelper.scrollToIndex(scrollEditors, flipButton, 2);
                }


                if (actionsEnabled) {
                    Intent intent = new Intent(getActivity(), FlipRotateActivity.class);
                    startActivityForResult(intent, 1001);
                    actionsEnabled = false;

                }

                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        // Unlike the other tools, blur has no actionsEnabled guard. It sends the current blur
        // state, the list selections and the source URI, and returns with request code 1003.
        blurButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pausePlayback();
                playerView.onPause();

                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().removeListener(playerListener);
                    playerView.getPlayer().release();
                }

                Intent intent = new Intent(getActivity(), BlurActivity.class);
                BlurManager.getInstance().saveToIntent(intent);
                intent.putExtra("item_position", itemPosition);
                intent.putExtra("item_position_shape", shapePosition);
                intent.putExtra("blur_data", blurData);
                intent.putExtra("SWITCH_CHECKED", switchChecked);

                intent.putExtra("path",VideoEditSession.getInstance().getSourceUri());
                startActivityForResult(intent, 1003);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

            }
        });

        cropButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pausePlayback();
                playerView.onPause();

                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().removeListener(playerListener);
                    playerView.getPlayer().release();
                }

                if (overlayHelper != null) {
                    overlayHelper.scrollToIndex(scrollEditors, cropButton, 0);
                }


                if (actionsEnabled) {
                    Intent intent = new Intent(getActivity(), CropActivity.class);
                    startActivityForResult(intent, 1002);
                    actionsEnabled = false;

                }

                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

            }
        });

        // The initial "0" tag makes the first onPlayPauseClick, fired by setupScrubBar, start
        // playback.
        playPauseButton.setTag("0");
        playPauseButton.setOnClickListener(view -> {
            onPlayPauseClick(view);
        });



        clearButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clearRequested = true;
                // While the overlay panel is animating, the click only hides the panel, once, and
                // no dialog opens.
                if (overlayHelper != null && overlayHelper.animating) {
                    if (overlayLayout != null) {
                        overlayHelper.hide(overlayLayout);
                        overlayLayout = null;
                    }
                    return;
                }

                DialogHelper dialog = new DialogHelper();
                // Choosing "Yes" runs createClickListener's action, which clears everything and
                // returns to the picker.
                dialog.createDialog(getContext(), R.string.sure, R.string.do_you_want_to_clear_all_progress,
                        "Yes", "No", createClickListener(), null);


                if (playPauseButton != null) {
                    playPauseButton.setEnabled(true);
                    playPauseButton.setVisibility(View.INVISIBLE);
                }
            }
        });


        resetButton.setOnClickListener(new SingleClickListener() {
            private void onClearConfirmed(View v) {
                resetAll();
            }

            @Override
            public void onSingleClick(View v) {


                DialogHelper dialog = new DialogHelper();
                // "Ok" calls resetAll, which keeps the source video but discards all edits.
                dialog.createDialog(getContext(), R.string.sure,
                        R.string.do_you_want_to_clear_progress, "Ok", "Cancel", view -> {
                            onClearConfirmed(view);
                        }, null);


            }
        });

        exportButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getContext() == null) return;

                // If a ShareDialog is already attached, nothing happens, so repeated taps do not
                // stack dialogs.
                FragmentManager fragmentManager = getParentFragmentManager();
                if (fragmentManager != null) {
                    List<Fragment> fragments = fragmentManager.getFragments();
                    for (Fragment f : fragments) {
                        if (f instanceof ShareDialog) {
                            return;
                        }
                    }
                }

                if (playPauseButton.getTag().equals("1")) {
                    pausePlayback();
                }
                if (editSession == null) {
                    Toast.makeText(getActivity(), "There is nothing to export", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Free export limit from the app config, parsed from a string; Integer.parseInt
                // throws NumberFormatException if the value is not a number.
                int number = Integer
                        .parseInt(((VideoCropApplication) getContext().getApplicationContext()).getAppConfig().getData().getNumberofFreeVideo());
                // Users without a purchase who have reached the limit see the purchase screen
                // instead. With a limit of 3, the fourth export is blocked.
                if (!PurchaseGate.checkPurchased(getContext(), false) && mediaHelper.getExportCount() >= number) {
                    PurchaseGate.openPurchaseScreen(getContext(), false);
                    return;
                }

                if (!MediaUriUtils.hasReadableContent(getContext(), VideoEditSession.getInstance().getSourceUri())) {
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.createDialog(getContext(), R.string.oops,
                            R.string.sorry_this_is_not_a_valid_video_file, null, null, createClickListener(), null);

                    return;
                }

                // The 1f forces float division. A 1080×1920 crop gives 0.5625, and a rotation of
                // 90 or 270 inverts it to about 1.78, because the output's sides are swapped.
                float exportRatio = VideoEditSession.getInstance().getCropWidth() * 1f / VideoEditSession.getInstance().getCropHeight();

                if (VideoEditSession.getInstance().getRotation() == 90 || VideoEditSession.getInstance().getRotation() == 270) {
                    exportRatio = 1.0f / exportRatio;
                }

                ShareDialog dialog = ShareDialog.newInstance(exportRatio);

                dialog.show(getFragmentManager(), "ShareSettingDialog");


            }


        });


        // Pauses without releasing the player, since TutorialActivity is not started for a result.
        tutorialButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pausePlayback();

                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
                overlayHelper.scrollToIndex(scrollEditors, trimButton, 6);
            }
        });


        helpButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Request code 123; when the result is not OK with data, onActivityResult
                // schedules an interstitial ad.
                PurchaseGate.openPurchaseScreenForResult(requireContext(), false, 123);

            }
        });
        playButton.setOnClickListener(view -> {
            onPlaybackToggle(view);
        });
    }


    /**
     * Must follow setPlayer; loadPlayer calls it right after building the ExoPlayer.
     */
    private void attachPlayerListener() {
        playerView.getPlayer().addListener(playerListener);
    }

    private void createMediaHelper() {
        mediaHelper = new AppPreferences(getActivity());
    }

    /**
     * The host must be a MainActivity; a different activity would throw ClassCastException in the
     * cast below.
     */
    private void setupToolbar() {
        if (getView() == null) return;
        if (getActivity() == null) return;
        toolbar = getView().findViewById(R.id.toolBar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
    }

    /**
     * Runs on each first STATE_READY, after audio is added and from resetAll, so the scrub
     * listener and progress runnable are rebuilt each time. It returns early once releasePlayer
     * has nulled scrubBar.
     */
    private void setupScrubBar() {
        if (scrubBar == null) return;
        controller.attachScrubBar();
        scrubBar.setMediaPlayer(playerView.getPlayer());
        scrubBar.setOnSeekBarChangeListener(new VideoScrubBar.ScrubListener() {

            @Override
            public void start() {
                playPauseButton.setVisibility(View.INVISIBLE);
                // Dragging starts with EXACT seeking, set in pauseAfterSeek.
                pauseAfterSeek();
            }

            @Override
            public void progress(long progress, boolean fromUser) {
                if (VideoEditSession.getInstance().isCut()) {
                    if (fromUser && progress >= editSession.getStartTime()) {
                        progress -= editSession.getStartTime();
                    }

                    // In cut mode the label time comes from the thumb's place on the bar. On a
                    // 1000 px bar, thumb X 392 plus offset 8 gives 0.4, and 0.4 of a 60000 ms
                    // duration is 24000.
                    scrubLabel.setText(VideoUtils.formatDuration((long) (((scrubBar.thumb.getX() + thumbOffset) / scrubBar.getWidth()) * VideoEditSession.getInstance().getDuration())));

                } else {
                    scrubLabel.setText(VideoUtils.formatDuration(progress));
                    videoLengthLabel.setText(VideoUtils.formatDuration(progress));
                }

                scrubLabel.setX(scrubBar.thumb.getX() + thumbOffset);
            }

            @Override
            public void stop() {
                playPauseButton.setVisibility(View.INVISIBLE);
                pauseAfterScrub();
            }
        });
        restoreScrubPosition();

        // Created once with the calling thread's looper and reused by each new runnable.
        if (playbackHandler == null) {
            playbackHandler = new Handler();
        }

        // The runnable re-posts itself while progress is below the player's duration and not
        // stopped. The re-post happens before the labels are updated, so an exception in the label
        // code is printed and the loop continues; a null player ends it.
        playbackProgressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerView.getPlayer() == null) return;
                    if (scrubBar.getProgress() < playerView.getPlayer().getDuration() && !progressStopped) {
                        playbackHandler.post(this);
                    }

                    if (VideoEditSession.getInstance().isCut()) {
                        scrubLabel.setText(VideoUtils.formatDuration((long) (((scrubBar.thumb.getX() + thumbOffset) / scrubBar.getWidth()) * VideoEditSession.getInstance().getDuration())));
                        videoLengthLabel.setText(VideoUtils.formatDuration((long) (((scrubBar.thumb.getX() + thumbOffset) / scrubBar.getWidth()) * VideoEditSession.getInstance().getDuration())));
                    } else {
                        videoLengthLabel.setText(formatCurrentPosition());
                    }
                    scrubLabel.setX(scrubBar.thumb.getX() + thumbOffset);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
        // The end of the bar's animation is treated as the end of playback: both buttons show
        // play, progress stops and the controller's audio strip scrolls back to the start.
        scrubBar.setOnAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                playButton.setImageResource(R.drawable.pause_video);
                playButton.setTag(PlaybackState.NOT_PLAYING);
                playPauseButton.setImageResource(R.drawable.ic_play_normal);
                playPauseButton.setTag("0");
                progressStopped = true;
                if (scrubBar != null) scrubBar.pendingPosition = null;
                controller.scrubBar.smoothScrollTo(0, 0);
            }
        });
        // The bar's mode is set only on a first load or a timeline reset, from the session's trim
        // or cut state, or "" when there is neither.
        if (firstLoad || resetTimeline) {

            if (editSession.isTrimmed()) {
                scrubBar.setBitmap("trim");
            } else if (editSession.isCut()) {
                scrubBar.setBitmap("cut");
            } else {
                scrubBar.setBitmap("");
            }
        }

        if (firstLoad) {
            // The listener clears loading before calling setupScrubBar, so this click passes
            // onPlayPauseClick's guard and starts playback.
            playPauseButton.performClick();

            firstLoad = false;
        }

        if (recentlyAddedAudio) {
            resetTimeline();
            recentlyAddedAudio = false;
        }

    }

    // Clears the session and returns to the picker after a short delay
    private void scheduleReset(View v) {
        new Handler(Looper.getMainLooper()).postDelayed(this::resetEditSession,100);

    }

    boolean clearRequested = false;
    /**
     * Ignored while loading; otherwise toggles by the "1"/"0" tag.
     */
    private void onPlayPauseClick(View view) {

        if (loading) return;
        if (playPauseButton.getTag().equals("1")) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Pausing is always allowed, but starting needs a player, so after a release the tag stays
     * NOT_PLAYING.
     */
    private void onPlaybackToggle(View view) {
        if (loading) return;

        Object currentState = playButton.getTag();
        if (currentState.equals(PlaybackState.PLAYING)) {
            pausePlayback();
            playButton.setTag(PlaybackState.NOT_PLAYING);
        } else {
            if (playerView.getPlayer() != null) {
                startPlayback();
                playButton.setTag(PlaybackState.PLAYING);
            }
        }
    }

    /**
     * The order matters. Views must be bound before listeners are set, and the controller must
     * exist before postLayoutSetup, because createOverlay reads its views. It runs from a
     * main-looper post, so getView() is attached, and the view becomes clickable again at the end.
     */
    private void initViews() {
        setupToolbar();
        bindViews();
        createMediaHelper();
        setupClickListeners();
        createSessionHelper();
        createEditor();
        postLayoutSetup();

        setRetainInstance(true);
        getView().setClickable(true);

    }

    private void refreshTimeline() {
        if (controller != null) {
            controller.resumePlayback();
        }
    }


    /**
     * Posted after layout so the heights are measured. The panel's height is the container's
     * height minus the toolbar's, so 1800 − 150 gives 1650.
     */
    private void createOverlay() {
        int offsetHeight = containerCoordinatorLayout.getHeight() - toolbar.getHeight();
        overlayHelper = new PanelAnimator(getContext(), offsetHeight,
                containerLayout, playerView,
                playPauseButton, controller.volumeIcon, controller.deleteButton,
                controller.trackInfoPanel);
        overlayHelper.stopScrolling(scrollEditors);
        overlayHelper.pulseView(this.controller.deleteButton);
    }

    public static VideoEditFragment newInstance() {


        return new VideoEditFragment();
    }

    /**
     * Clicks the clear button only while it is enabled, so it does nothing while a player is
     * loading.
     */
    public void clickPlayIfEnabled() {
        if (clearButton != null && clearButton.isEnabled()) {
            clearButton.performClick();
        }
    }

    /**
     * scrubBar is nulled first so the null-checked pause and progress paths skip it. playerView is
     * then nulled, and getPlayerView returns null afterwards.
     */
    private void releasePlayer() {
        if (playerView != null) {
            scrubBar = null;
            playerView.onPause();
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().removeListener(playerListener);
                playerView.getPlayer().release();
            }
            playerView = null;
            if (controller != null) {
                controller.releasePlayer();
            }
        }
    }

    private void releaseController() {
        if (controller != null) {
            controller.releaseAudioClip();
        }
    }

    /**
     * The session, blur and audio are cleared before openPicker finishes the host activity.
     */
    private void resetEditSession() {
        VideoEditSession.clearSession();
        BlurManager.getInstance().reset();
        resetEditorControls();
        openPicker();
    }

    /**
     * Needs scrubBar, its thumb and a player. It seeks window 0 to the session's start time, so a
     * trimmed video restarts at its trim start rather than at 0.
     */
    void resetTimeline() {
        scrubBar.isScrolling = false;
        scrubBar.pendingPosition = null;
        scrubBar.thumb.setX(0);
        scrubLabel.setText(R.string.zero_time);
        videoLengthLabel.setText(R.string.zero_time);
        playerView.getPlayer().seekTo(0, editSession.getStartTime());
    }

    public void postLayoutSetup() {
        containerCoordinatorLayout.post(this::createOverlay);
    }

    /**
     * Called when the finger lifts. For videos longer than 60000 ms it switches to CLOSEST_SYNC,
     * which seeks to a nearby sync frame; shorter videos keep the EXACT mode set at drag start.
     */
    void pauseAfterScrub() {
        pausePlayback();
        playButton.setTag(PlaybackState.NOT_PLAYING);
        playPauseButton.setTag("0");
        playPauseButton.setImageResource(R.drawable.ic_play_normal);
        if (playerView.getPlayer().getDuration() > 60000) {
            playerView.getPlayer().setSeekParameters(SeekParameters.CLOSEST_SYNC);
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing picker forward instead of stacking a new one, and the
     * host activity is then finished.
     */
    public void openPicker() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.alpha_zoom_in, R.anim.fade_out);
    }

    void pauseAfterSeek() {
        pausePlayback();
        playButton.setTag(PlaybackState.NOT_PLAYING);
        playPauseButton.setTag("0");
        playPauseButton.setImageResource(R.drawable.ic_play_normal);
        scrubLabel.setX(scrubBar.thumb.getX() + thumbOffset);
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);
    }

    public GPUPlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Stops, detaches and releases the player and clears it from the view before the export
     * activity starts. The play button stays unclickable until onActivityResult or onResume
     * re-enable it.
     */
    @Override
    public void onExportSelected(VideoQuality resolution, FrameRate fps) {
        playerView.onPause();

        Player cachedPlayer = playerView.getPlayer();
        if (cachedPlayer != null) {
            cachedPlayer.stop();
            cachedPlayer.removeListener(playerListener);
            cachedPlayer.release();
        }

        playerView.setPlayer(null);
        playPauseButton.setClickable(false);
        ExportAnalytics.getInstance().logExportStart(getContext());
        Intent intent = new ExportActivity.ExportIntentBuilder()
                .setFps(fps.getFps())
                .setQualityId(resolution.getId())
                .createIntent(getActivity());
        startActivityForResult(intent, CODE_CAMERA_REQUEST);

    }

    /**
     * Shows a "no video selected" dialog and stops when there is no session or its URI is null or
     * empty. Otherwise it releases any existing player, setting firstLoad so the next ready state
     * autoplays again. It then builds an ExoPlayer with the session's video volume and EXACT
     * seeking, attaches the listener and prepares. playerView must not be null here.
     */
    public void loadPlayer() {
        if (getContext() == null) {
            return;
        }
        if (editSession == null || editSession.getSourceUri() == null || editSession.getSourceUri().equals(Uri.EMPTY)) {
            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper
                    .createDialog(getContext(), R.string.oops, R.string.no_video_selected, null, null,
                            null, null);
            return;
        }


        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().removeListener(playerListener);
            playerView.getPlayer().release();
            playerView.onPause();
            playerView.setPlayer(null);
            firstLoad = true;
        }
        disableControls();
        playerView.setVideoSize(
                VideoEditSession.getInstance().getCropWidth(),
                VideoEditSession.getInstance().getCropHeight(), VideoEditSession.getInstance().getRotation());

        playerView.setPlayer(new ExoPlayer.Builder(requireContext()).build());
        playerView.getPlayer().setVolume(VideoEditSession.getInstance().getVideoVolume());
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);
        attachPlayerListener();
        prepareMediaItem();
        // Shows the total after a slash, for example " / " followed by the formatted session
        // duration.
        durationLabel.setText(" / " + VideoUtils.formatDuration(editSession.getDuration()));

    }

    /**
     * When the host has an intent, the singleton's URI is written back to itself and stored as the
     * last path in preferences. If loading metadata throws, the URI is nulled and an invalid-file
     * dialog offers to reset.
     */
    public void loadMediaInfo() {
        try {
            editSession = VideoEditSession.getInstance();

            if (getActivity() != null && getActivity().getIntent() != null) {
                editSession.setSourceUri(VideoEditSession.getInstance().getSourceUri());
                mediaHelper.setLastVideoPath(VideoEditSession.getInstance().getSourceUri());
            }

            editSession.loadMetadata(getContext());
        } catch (Exception exception) {
            editSession.setSourceUri(null);
            exception.printStackTrace();
            DialogHelper dialog = new DialogHelper();
            dialog.createDialog(getContext(), R.string.oops,
                    R.string.sorry_this_is_not_a_valid_video_file, null, null, createClickListener(), null);
        }


        // Videos longer than 3600000 ms (one hour) get no label offset.
        if (editSession.getDuration() > 3600000) {
            thumbOffset = 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view stays unclickable until the posted initViews finishes wiring it.
        getView().setClickable(false);
        new Handler(Looper.getMainLooper()).post(this::initViews);

    }

    private boolean actionsEnabled = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (playPauseButton != null) {
            playPauseButton.setClickable(true);
        }
        // A cancelled flip or crop keeps the current timeline position.
        if (resultCode == Activity.RESULT_CANCELED && (requestCode == 1001 || requestCode == 1002)) {
            resetTimeline = false;
        }
        if (requestCode == CODE_CAMERA_REQUEST) {
            // Returning from export releases the old filter chain and resumes the view; a
            // cancelled export with status "failed" shows an unsupported-format dialog.
            if (youtubeZoomEffect != null) {
                youtubeZoomEffect.release();
                getPlayerView().onResume();
            }
            if (resultCode == Activity.RESULT_CANCELED && data != null && data.hasExtra("status")) {
                String status = data.getStringExtra("status");
                // A status extra that exists but is null throws NullPointerException here.
                Objects.requireNonNull(status);
                if (status.equals("failed")) {
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.createDialog(getContext(), R.string.oops, R.string.sorry_this_media_format_is_not_supported,
                            null, null, null, null);
                }
            }
            loadPlayer();
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                resetTimeline = true;

            }
            showAd();
            loadPlayer();
        } else if (requestCode == 1002 || requestCode == 1001 || requestCode == 1003) {

            // Only a successful blur result replaces the stored blur state, and BlurManager gets
            // the new mask and blur data.
            if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
                maskData = data.getParcelableExtra("_key_mask_data_");
                blurData = data.getParcelableExtra("_key_blur_data_");
                itemPosition = data.getIntExtra("item_position", 0);
                shapePosition = data.getIntExtra("item_position_shape", 0);
                blurValue = data.getFloatExtra("blur_data", 0.5f);
                switchChecked = data.getBooleanExtra("SWITCH_CHECKED", true);
                BlurManager.getInstance().setData(maskData, blurData);
            }
            showAd();

            loadPlayer();
        } else if (requestCode == 1010 && controller != null) {

            controller.enabled = true;
            if (resultCode == Activity.RESULT_OK && data != null) {
                ExportAnalytics.getInstance().musicCategory = data.getStringExtra("album_name");
                ExportAnalytics.getInstance().musicName = data.getStringExtra("song_name");

                recentlyAddedAudio = true;
                String audioPath = data.getStringExtra("audio_path");
                Uri audioUri = audioPath != null ? Uri.parse(audioPath) : null;
                long audioDuration;
                try {
                    audioDuration = VideoUtils.extractLongMetadataFromUri(getContext(), audioUri, MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (audioUri == null || audioDuration == 0) throw new FileNotFoundException();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Audio not Selected", Toast.LENGTH_SHORT).show();
                    recentlyAddedAudio = false;
                    return;
                }

                VideoEditSession.getInstance().setAudioUri(audioUri);

                VideoEditSession.getInstance().setAudioStart(0);
                VideoEditSession.getInstance().setAudioEnd(audioDuration);
                VideoEditSession.getInstance().setAudioDuration(audioDuration);
                // If the session cannot give back a URI for the context, a rejection dialog is
                // shown and the filters and scrub bar are not rebuilt.
                if (VideoEditSession.getInstance().getAudioUri(getContext()) == null) {
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.createDialog(getContext(), R.string.audio_dailog_title,
                            R.string.rejected_audio_message, null, "", null, null);
                    return;
                }
                controller.showTrackInfo();
                setupFilters();

                setupScrubBar();
            }
        } else if (requestCode == 1366) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (controller != null) {
                    recentlyAddedAudio = true;
                    Uri audioUri;
                    long audioStart, audioEnd;


                    ArrayList<MediaFile> mediaSelected = data.getParcelableArrayListExtra("MEDIA_FILES");
                    AudioResultBuilder audioState = data.getParcelableExtra("imported_extracted_music");

                    if (mediaSelected != null) {
                        MediaFile chosenAudio = mediaSelected.get(0);
                        if (chosenAudio instanceof LocalAudio) {
                            LocalAudio asset = (LocalAudio) chosenAudio;
                            audioUri = asset.getUri();
                            audioEnd = asset.getDuration();
                            audioStart = 0;
                        } else if (chosenAudio instanceof AudioData) {
                            AudioData track = (AudioData) chosenAudio;
                            audioUri = track.getUri();
                            audioEnd = track.getDuration();
                            audioStart = 0;
                        } else {
                            audioStart = 0;
                            audioEnd = 0;
                            audioUri = Uri.EMPTY;
                        }
                    } else {

                        audioUri = Uri.parse(audioState.getAudioPath());
                        audioStart = audioState.getStartMs();
                        audioEnd = audioState.getEndMs();

                    }

                    long audioDuration;
                    try {
                        audioDuration = VideoUtils
                                .extractLongMetadataFromUri(getContext(), audioUri, MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (audioUri == null || audioDuration == 0) throw new FileNotFoundException();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Audio not found", Toast.LENGTH_SHORT).show();
                        recentlyAddedAudio = false;
                        return;
                    }

                    VideoEditSession.getInstance().setAudioUri(audioUri);

                    VideoEditSession.getInstance().setAudioStart(audioStart);
                    VideoEditSession.getInstance().setAudioEnd(audioEnd);
                    VideoEditSession.getInstance().setAudioDuration(audioDuration);
                    if (VideoEditSession.getInstance().getAudioUri(getContext()) == null) {
                        DialogHelper dialogHelper = new DialogHelper();
                        dialogHelper.createDialog(getContext(), R.string.audio_dailog_title,
                                R.string.rejected_audio_message, null, "", null, null);
                        return;
                    }
                    controller.showTrackInfo();
                    setupFilters();

                    setupScrubBar();

                }
            }

        } else {
            // Any other successful result with data rebuilds the filters and scrub bar; a "done"
            // status also marks new audio and shows the track panel.
            if (resultCode == Activity.RESULT_OK && data != null && controller != null) {
                if (data.hasExtra("status") && data.getStringExtra("status").equals("done")) {
                    recentlyAddedAudio = true;
                    controller.showTrackInfo();

                }

                if (data.hasExtra("status") && data.getStringExtra("status").equals("back")) {
                }

                setupFilters();

                setupScrubBar();
            } else {
                if (requestCode == 123) {
                    AdDisplayHelper.scheduleInterstitialAd(requireContext(), 0);
                }

                // A result that is not successful with data resets the error count and defers to
                // the base class.
                playerErrorCount = 0;
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both pickers need an AppCompatActivity host and are created before initViews builds the
        // controller.
        this.mediaPicker = new MediaPicker((AppCompatActivity) requireActivity(), this);
        this.musicPicker = new MediaPermissionRequest((AppCompatActivity) requireActivity(), this,false,true);
        // Restores the blur state saved by onSaveInstanceState and passes it back to BlurManager.
        if (savedInstanceState != null) {
            maskData = savedInstanceState.getParcelable("_key_mask_data_");
            blurData = savedInstanceState.getParcelable("_key_blur_data_");
            itemPosition = savedInstanceState.getInt("item_position");
            switchChecked = savedInstanceState.getBoolean("SWITCH_CHECKED");
            shapePosition = savedInstanceState.getInt("item_position_shape");
            blurValue = savedInstanceState.getFloat("blur_data");
            BlurManager.getInstance().setData(maskData, blurData);
        }


        playerListener = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();
                // The first 10 errors each rebuild the player, and the count rises after each
                // reload. The eleventh shows the error handler, whose action resets to the picker.
                if (playerErrorCount < 10) {
                    playButton.setTag(PlaybackState.NOT_PLAYING);
                    playPauseButton.setTag("0");
                    loadPlayer();
                    playerErrorCount++;
                } else {
                    PlaybackErrorHandler playbackErrorHandler = new PlaybackErrorHandler(getContext(), createClickListener());
                    playbackErrorHandler.showError(error, VideoEditFragment.class.getName());
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Only the first STATE_READY after a prepare makes the view visible and runs scrub
                // and filter setup; later ready states skip this.
                if (loading) {
                    if (playbackState == Player.STATE_READY) {
                        loading = false;
                        playerView.setVisibility(View.VISIBLE);

                        playerView.onResume();

                        setupScrubBar();
                        setupFilters();
                    }
                }

                // Whenever the player is not set to play, the controller's audio is paused too, so
                // the two stay in step.
                if (playerView != null && playerView.getPlayer() != null) {
                    if (!playerView.getPlayer().getPlayWhenReady()) {
                        if (controller != null) {
                            controller.pausePlayback();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editor_fragment_layout, container, false);
    }


    /**
     * Releases the audio clip, then the video player, then removes this fragment from the
     * application.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseController();
        releasePlayer();
        ((VideoCropApplication) getContext().getApplicationContext()).setEditorFragment(null);

    }

    /**
     * Pauses the video state before the super call and the controller's audio after it.
     */
    @Override
    public void onPause() {
        pausePlayback();
        super.onPause();
        if (controller != null) {
            controller.pausePlayback();
        }
    }

    /**
     * Re-allows tool launches. If the source URI has no readable content, a dialog explains that
     * permission was revoked, and its action resets to the picker.
     */
    @Override
    public void onResume() {
        super.onResume();
        actionsEnabled = true;

        if (editSession != null) {
            if (!MediaUriUtils.hasReadableContent(getContext(), editSession.getSourceUri())) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.createDialog(
                        getContext(),
                        R.string.sure,
                        R.string.you_have_revoked_permission_to_access_to_your_data,
                        getString(R.string.ok),
                        null,
                        createClickListener(),
                        null);
            }
        }
        if (playPauseButton != null) playPauseButton.setClickable(true);

    }

    /**
     * Writes the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("_key_mask_data_", maskData);
        outState.putParcelable("_key_blur_data_", blurData);
        outState.putInt("item_position", itemPosition);
        outState.putInt("item_position_shape", shapePosition);
        outState.putFloat("blur_data", blurValue);
        outState.putBoolean("SWITCH_CHECKED", switchChecked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the audio clip controller is active, onStop calls startPlaybackWithPermission on
        // the controller.
        if (controller != null) {
            if (controller.audioClipController != null) {
                if (controller.audioClipController.isActive()) {

                    controller.startPlaybackWithPermission();
                }
            }

        }

    }

    /**
     * Null-checks each view and the player, so it can run during teardown. It saves the position
     * for restoreScrubPosition before stopping progress.
     */
    void pausePlayback() {
        if (playerView != null && playerView.getPlayer() != null) {
            savedSeekPosition = playerView.getPlayer().getCurrentPosition();
        }

        progressStopped = true;
        if (scrubBar != null) {
            scrubBar.stopProgress();
        }
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.ic_play_normal);
            playPauseButton.setTag("0");
        }
        if (playButton != null) {
            playButton.setTag(PlaybackState.NOT_PLAYING);
            playButton.setImageResource(R.drawable.pause_video);
        }
    }

    /**
     * Only a change to visible has an effect; it forwards a play click to the controller, which
     * must already exist.
     */
    public void onVisibilityChanged(boolean visibility) {
        if (visibility) {
            this.controller.clickPlayButton();
        }
    }

    /**
     * The order matters. Playback stops first; then trim, filters and audio are cleared, and
     * releaseEditSession zeroes the saved position. Filters and the scrub bar are then rebuilt
     * from the reset session, and the blur selections go back to their defaults.
     */
    public void resetAll() {
        pausePlayback();
        controller.resetTrimState();
        sessionHelper.reset();
        resetEditorControls();
        releaseEditSession();

        setupFilters();
        setupScrubBar();
        durationLabel.setText(" / " + VideoUtils.formatDuration(editSession.getDuration()));
        itemPosition = 0;
        shapePosition = 0;
        switchChecked = true;
    }



}
