/*
 * Runs the added-audio overlay of a video editor. It binds the panels for adding, recording,
 * trimming and setting the volume of a soundtrack, and plays that track in a second ExoPlayer
 * beside the fragment's video player. Track settings live in the VideoEditSession singleton, and
 * the visible panel lives in the fragment's overlayLayout field; many handlers here read and write
 * both. A finished recording goes from startPlaybackWithPermission through togglePlayback to
 * showTrackInfo, whose initPlayer call builds the player and the progress loop. resumePlayback
 * then seeks the audio to match the video and starts that loop, which loops the audio between
 * audioStart and audioEnd and applies fade volumes until it ends itself or pausePlayback sets
 * trimFinished.
 */
package app.ui2;

import app.permission.MediaPermissionRequest;
import app.permission.MediaPicker;
import app.permission.PermissionRequest;
import app.permission.PermissionUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.activities.MainActivity;
import com.galdafen.cropvideos.addmusic.AudioGalleryActivity;
import com.galdafen.cropvideos.view.scrubber.AudioScrubBarAdvance;
import com.galdafen.musicgallery.activities.MusicGalleryActivity;

import java.lang.ref.WeakReference;

import app.media5.DialogHelper;
import app.media5.MediaUriUtils;
import app.media5.MediaUtils;
import app.media5.PlayerHolder;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;

import app.scrubber.VideoScrubProgressListener;

import app.recorder.AudioClipController;

class AudioTrimController {

    private final Activity activity;
    private final VideoEditFragment fragment;
    private final MediaPicker permissionGate;
    private final MediaPermissionRequest permissionPrompt;
    ImageView  playButton;
    AudioScrubBarAdvance scrubBar;
    ImageView deleteButton,volumeIcon;
    ConstraintLayout trackInfoPanel;
    /**
     * Created lazily in startPlaybackWithPermission and null until the play button is first used,
     * which is why the add-track handler null-checks it.
     */
    AudioClipController audioClipController;
    private ConstraintLayout trimLayout, mainControlsLayout, audioRowLayout, addMusicLayout, volumePanel;
    private ImageButton fadeButton, editButton, volumeCloseButton;
    private ImageView trimStartButton, scrubThumb, previewLeftButton, previewRightButton, previewButton, confirmTrackButton, volumeButton, volumeMuteButton, volumeMaxButton, addTrackButton;
    private TextView trackNameText;
    private TextView statusText;
    private Handler mainHandler;
    private SeekBar volumeSeekBar;
    /**
     * When true, progressRunnable stops reposting itself and stops looping the audio;
     * resumePlayback clears it and pausePlayback sets it.
     */
    private boolean trimFinished;
    private ConstraintLayout closeLayout;
    /**
     * Holds the edit dialog only weakly; onCancelDialog dismisses it only if it is still reachable
     * and visible.
     */
    WeakReference dialogRef = null;
    private ImageButton resumeButton;
    /**
     * True from loadMediaItem until the player first reports STATE_READY; while true the resume
     * button does nothing and the scrub listener is not yet installed.
     */
    private boolean readyToPlay = true;
    private TextView track_title_TV;

    /**
     * Cleared by the delete handler; while false, the play, preview, trim-start and close handlers
     * return early.
     */
    public boolean enabled = true;

    private ExoPlayer player;
    private Handler playbackHandler;
    private Runnable progressRunnable;
    /**
     * Length of both fade windows on the video timeline, and also the wall-clock time each volume
     * ramp takes.
     */
    private final long fadeDurationMillis = 2000;
    /**
     * Wall-clock time of the last resumePlayback; fadeInVolume measures its ramp from here.
     */
    private long fadeInStartMillis;
    /**
     * Wall-clock start of the fade-out ramp; resumePlayback sets it to -1 so that fadeOutVolume
     * stamps it when it first enters the fade-out window.
     */
    private long fadeOutStartMillis;
    /**
     * On the first STATE_READY after loadMediaItem, installs the scrub listener once per loaded
     * item; on STATE_ENDED, rewinds to audioStart so the track can loop.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (isReadyToPlay() && state == Player.STATE_READY) {
                setReadyToPlay(false);
                setupScrubListener();
            }
            if (state == Player.STATE_ENDED)
                getPlayer().seekTo(VideoEditSession.getInstance().getAudioStart());

        }
    };
    /**
     * resumePlayback adds this listener each time it runs, and the listener removes itself after
     * handling one seek.
     */
    private Player.Listener positionListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);

        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);

            // Start the audio track once its seek has been applied, then stop listening
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // The player may have been released between the seek and this callback.
                if (getPlayer() == null) return;
                getPlayer().setPlayWhenReady(true);
                scrubBar.updateProgress();
                getPlayer().removeListener(this);
            }

        }
    };

    /**
     * Order matters: views must be bound before listeners and the volume bar use them, so
     * fragment.getView() must already be non-null here.
     */
    AudioTrimController(Activity activity, VideoEditFragment fragment,
                        MediaPicker permissionGate,
                        MediaPermissionRequest permissionPrompt) {
        this.activity = activity;
        this.fragment = fragment;
        this.permissionGate = permissionGate;
        this.permissionPrompt = permissionPrompt;
        bindViews();
        createHandler();
        bindListeners();
        initVolumeSeekBar();
    }

    /**
     * The volume, delete, mute, info and add views come from the fragment root, and the rest come
     * from the two overlay layouts. The ids previw_left and previw_right resolve to different
     * buttons depending on which layout is searched.
     */
    private void bindViews() {
        View root = fragment.getView();

        mainControlsLayout = root.findViewById(R.id.layout_add_music);
        audioRowLayout = root.findViewById(R.id.audio_ly);
        editButton = audioRowLayout.findViewById(R.id.playbutton);
        previewLeftButton = audioRowLayout.findViewById(R.id.previw_left);
        confirmTrackButton = audioRowLayout.findViewById(R.id.previw_right);
        previewRightButton = audioRowLayout.findViewById(R.id.previw_for_trim);
        trimLayout = mainControlsLayout.findViewById(R.id.layout_tools);
        fadeButton = mainControlsLayout.findViewById(R.id.btn_fade);
        trimStartButton = mainControlsLayout.findViewById(R.id.ib_start);
        scrubThumb = mainControlsLayout.findViewById(R.id.ib_mute);
        playButton = mainControlsLayout.findViewById(R.id.previw_right);
        previewButton = mainControlsLayout.findViewById(R.id.previw_left);
        addMusicLayout = audioRowLayout.findViewById(R.id.layout_close);
        scrubBar = audioRowLayout.findViewById(R.id.image_scrub_bar);

        trackNameText = audioRowLayout.findViewById(R.id.text_clip_name);
        // Selecting the view and setting an unlimited repeat limit (-1) lets a long track name
        // scroll as a marquee.
        trackNameText.setSelected(true);
        trackNameText.setMarqueeRepeatLimit(-1);
        closeLayout = audioRowLayout.findViewById(R.id.ly_close_track);

        volumeButton = root.findViewById(R.id.ib_vol);
        volumePanel = root.findViewById(R.id.volume_ly);
        volumeCloseButton = volumePanel.findViewById(R.id.btn_edit);
        volumeSeekBar = volumePanel.findViewById(R.id.volseekbar);

        deleteButton = root.findViewById(R.id.ib_delete);
        volumeIcon = root.findViewById(R.id.ib_volume);
        volumeMuteButton = root.findViewById(R.id.mute_IV);
        volumeMaxButton = root.findViewById(R.id.vol_max_IV);
        resumeButton = audioRowLayout.findViewById(R.id.ib_audio_preview);
        trackInfoPanel = root.findViewById(R.id.layout_track_info);
        track_title_TV = trackInfoPanel.findViewById(R.id.track_name_TV);
        addTrackButton = root.findViewById(R.id.btn_add);

        statusText = root.findViewById(R.id.speak_status_tv);
    }

    private void createHandler() {
        // Holds the auto-stop timer of a recording; togglePlayback cancels everything posted on it
        // when recording ends.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void bindListeners() {
        volumeMuteButton.setOnClickListener(v -> onMuteClicked(v));
        volumeMaxButton.setOnClickListener(v -> onMaxVolumeClicked(v));

        // Shows the audio row when the session already has a track, otherwise the main add-music
        // controls; 4 is the index passed to scroll the editor strip to this button.
        addTrackButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (VideoEditSession.getInstance().getAudioUri(getActivity()) != null) {
                    getFragment().overlayLayout = getAudioRowLayout();
                    getFragment().overlayHelper.show(getFragment().overlayLayout);
                } else {
                    getFragment().overlayLayout = getMainControlsLayout();
                    getFragment().overlayHelper.show(getFragment().overlayLayout);
                }
                // audioClipController is null until recording has first been requested, hence the
                // check.
                if (audioClipController != null && audioClipController.isRecording())
                    getTrimLayout().setVisibility(View.VISIBLE);

                getFragment().overlayHelper.scrollToIndex(getFragment().scrollEditors, getAddTrackButton(), 4);
            }
        });
        fadeButton.setOnClickListener(new SingleClickListener() { //CLICKING ON AUDIO FADE BUTTON
            @Override
            public void onSingleClick(View v) {
                // If the trim tools are open, this closes them and, when a track exists, swaps in
                // the audio row after 200 ms; otherwise it closes whatever overlay is current.
                if (getTrimLayout().getVisibility() == View.VISIBLE) {
                    getFragment().overlayHelper.hideGroup(getTrimLayout(), true);
                    if (VideoEditSession.getInstance().getAudioUri(getActivity()) != null) {
                        new Handler().postDelayed(this::showAudioRow, 200);
                    }
                } else {
                    getFragment().overlayHelper.hide(getFragment().overlayLayout);
                    getFragment().overlayLayout = null;
                }
            }

            // Moves the main controls down by their own height and makes the audio row the current
            // overlay at its rest position.
            private void showAudioRow() {
                getMainControlsLayout().setVisibility(View.INVISIBLE);
                getMainControlsLayout().setTranslationY(getMainControlsLayout().getHeight());
                getFragment().overlayLayout = getAudioRowLayout();
                getAudioRowLayout().setTranslationY(0);
            }
        });

        volumeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) { //CLICKING ON AUDIO VOLUME ICON
                getFragment().overlayLayout = getVolumeLayout();
                getFragment().overlayHelper.show(getFragment().overlayLayout);
                getFragment().overlayHelper.scrollToIndex(getFragment().scrollEditors, getAddTrackButton(), 5);
            }
        });
        volumeCloseButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) { //CLICKING ON X ICON OF VOLUME_LAYOUT
                getFragment().overlayHelper.hide(getFragment().overlayLayout);
                getFragment().overlayLayout = null;
            }
        });
        volumeIcon.setOnClickListener(new SingleClickListener() { //CLICKING ON VOLUME_ICON
            @Override
            public void onSingleClick(View v) {
                // The volume panel is already the current overlay, so there is nothing to do.
                if (getFragment().overlayLayout == getVolumeLayout()) return;

                // Registers showVolumeLayout as the overlay helper's callback before hiding the
                // current overlay; showVolumeLayout clears that callback before it shows the
                // panel.
                getFragment().overlayHelper.setCallback(this::showVolumeLayout);
                if (getTrimLayout().getVisibility() == View.VISIBLE)
                    getTrimLayout().setVisibility(View.INVISIBLE);

                getFragment().overlayHelper.hide(getFragment().overlayLayout);
            }

            private void showVolumeLayout() {
                getFragment().overlayHelper.clearCallback();
                getFragment().overlayLayout = getVolumeLayout();
                getFragment().overlayHelper.show(getFragment().overlayLayout);
            }
        });
        deleteButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A play/pause tag of "1" makes the handler click that button once, toggling the
                // video out of that state before the gallery opens.
                if (getFragment().playPauseButton.getTag().equals("1"))
                    getFragment().playPauseButton.performClick();

                // Blocks the play, preview, trim-start and close handlers, which all check enabled
                // first.
                enabled = false;

                // From the main controls the gallery opens at once. From any other panel the
                // handler chains two helper callbacks: showMainControls first, then
                // openGalleryAndClose, which clears the callback after opening the gallery.
                if (getFragment().overlayLayout == getMainControlsLayout()) {
                    triggerMusicGallery();
                    return;
                }
                getFragment().overlayHelper.setCallback(this::showMainControls);
                getFragment().overlayHelper.hide(getFragment().overlayLayout);
            }

            private void showMainControls() {
                getFragment().overlayHelper.clearCallback();
                getFragment().overlayLayout = getMainControlsLayout();
                getFragment().overlayHelper.show(getFragment().overlayLayout);
                getFragment().overlayHelper.setCallback(this::openGalleryAndClose);
            }

            private void openGalleryAndClose() {
                triggerMusicGallery();
                getFragment().overlayHelper.clearCallback();
            }
        });

        // The view stored as scrubThumb (id ib_mute) opens the trim tools.
        scrubThumb.setOnClickListener(this::onTrimStartClicked);

        editButton.setOnClickListener(this::onAudioRowClicked); //CLICKING ON EDIT BTN OF AUDIO ROW
        // The play button doubles as the record toggle; see togglePlayback.
        playButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (enabled)
                    startPlaybackWithPermission();
            }
        });
        previewButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!enabled) return;

                // Without storage permission, the gallery opens only after the request is granted;
                // a denial leaves everything unchanged.
                if (PermissionUtils.hasStoragePermission(getActivity()))
                    openAudioGallery();
                else
                    getPermissionPrompt().requestPermissions(new PermissionRequest.PermissionListener() {
                        @Override
                        public void onGranted() {
                            openAudioGallery();
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
            }
        });
        // trimStartButton (id ib_start) leads to the music gallery through onCloseClicked.
        trimStartButton.setOnClickListener(this::onCloseClicked);
        addMusicLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (getFragment().playPauseButton.getTag().equals("1"))
                    getFragment().playPauseButton.performClick();

                // Style 0 is DialogFragment.STYLE_NORMAL, used with the full-screen theme.
                // setCancelable(false) keeps back presses and outside taps from closing the
                // dialog.
                dialogRef = new WeakReference(EditAudioDialog.newInstance());
                ((EditAudioDialog) dialogRef.get()).setStyle(0, R.style.FullScreenDialog);
                ((EditAudioDialog) dialogRef.get()).setCancelable(false);
                ((EditAudioDialog) dialogRef.get()).show(((MainActivity) getActivity()).getSupportFragmentManager(), "fragment_add_music");
                ((EditAudioDialog) dialogRef.get()).setListener(this::runConfirm);
            }

            // The dialog's listener leads to the same confirm dialog as the close icon of the
            // audio row.
            private void runConfirm() {
                showConfirmDialog();
            }
        });
        closeLayout.setOnClickListener(new SingleClickListener() { //CLICKING ON CLOSE ICON OF AUDIO ROW
            @Override
            public void onSingleClick(View view) {
                showConfirmDialog();
            }
        });
        previewLeftButton.setOnClickListener(this::onPreviewLeftClicked);
        previewRightButton.setOnClickListener(this::onPreviewRightClicked);
        confirmTrackButton.setOnClickListener(this::onConfirmClicked);
        resumeButton.setOnClickListener(this::onResumeClicked);
    }

    /**
     * End of the fade-in window on the video timeline. Not trimmed: 2000 ms. Trimmed with a
     * start offset of 5000: 7000 ms.
     */
    private long getFadeOffsetMillis() {
        return VideoEditSession.getInstance().isTrimmed()
                ? VideoEditSession.getInstance().getStartTime() + fadeDurationMillis : +fadeDurationMillis;
    }

    /**
     * Builds the audio player for the session's track. With no track it returns without changes;
     * otherwise it fetches a fresh player from PlayerHolder, loads the item and creates
     * progressRunnable. It does not start playback; resumePlayback does that.
     */
    private void initPlayer() {
        if (VideoEditSession.getInstance().getAudioUri(activity) == null) {
            return;
        }
        // Any previous player is released through PlayerHolder before another is fetched.
        if (player != null)
            PlayerHolder.releasePlayer();

        player = PlayerHolder.getPlayer(activity);
        loadMediaItem();

        // EXACT seeking makes seekTo land on the requested millisecond rather than a nearby sync
        // point, which keeps the audio aligned with the video.
        player.setSeekParameters(SeekParameters.EXACT);
        player.addListener(playerListener);
        // Created once, on the first initPlayer call; the no-argument Handler binds to the calling
        // thread's Looper, so progressRunnable runs on that thread.
        if (playbackHandler == null)
            playbackHandler = new Handler();

        // Keeps the audio track in sync with the video while the video plays
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                try {

                    // The loop ends quietly if the fragment has no video player.
                    if (getFragment().playerView.getPlayer() == null) return;
                    scrubBar.updateProgress();
                    // The runnable reposts itself with no delay, so it runs on every pass of the
                    // handler's queue while the video is before endTime, or before the full
                    // duration when the video is cut. Otherwise it sets trimFinished and stops
                    // reposting. On that final pass the fade checks below still run, but the loop
                    // check does not.
                    if (getFragment().playerView.getPlayer().getCurrentPosition() < VideoEditSession.getInstance().getEndTime() && !isTrimFinished()) {
                        getPlaybackHandler().post(this);
                    } else if (VideoEditSession.getInstance().isCut() && getFragment().playerView.getPlayer().getCurrentPosition() < VideoEditSession.getInstance().getDurationValue() && !isTrimFinished()) {
                        getPlaybackHandler().post(this);
                    } else {
                        setTrimFinished(true);
                    }
                    // Fade-in and fade-out are handled independently. With fade-out off, the audio
                    // volume goes back to its configured level once the video passes the fade-in
                    // window, for example past 2000 ms when untrimmed.
                    if (VideoEditSession.getInstance().isFadeIn()) {
                        fadeInVolume();
                    }
                    if (VideoEditSession.getInstance().isFadeOut()) {
                        fadeOutVolume();
                    } else if (getFragment().playerView.getPlayer().getCurrentPosition() > getFadeOffsetMillis()) {
                        getPlayer().setVolume(VideoEditSession.getInstance().getAudioVolume());
                    }
                    // Loops the audio: reaching audioEnd seeks back to audioStart while the loop
                    // is live.
                    if (getPlayer().getCurrentPosition() >= VideoEditSession.getInstance().getAudioEnd() && !isTrimFinished()) {
                        getPlayer().seekTo(VideoEditSession.getInstance().getAudioStart());

                    }

                } catch (Exception e) {
                    // An exception thrown before the repost ends the loop; one thrown after it
                    // only skips the rest of that pass.
                    e.printStackTrace();
                }

            }
        };

    }

    /**
     * addMediaItem appends to the player's playlist. readyToPlay is set again so the next
     * STATE_READY installs the scrub listener.
     */
    private void loadMediaItem() {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(VideoEditSession.getInstance().getAudioUri(activity));
        MediaItem item = builder.build();
        player.addMediaItem(item);
        readyToPlay = true;
        player.prepare();
    }

    /**
     * Applies a quadratic ramp over wall-clock time since resume while the video is inside the
     * fade-in window, to both the video and the audio player. Example: 1000 ms after resume,
     * progress 0.5 gives volume 0.25, capped by each track's configured volume; at 2000 ms it
     * reaches 1.0. Past the window it restores the audio volume, unless fade-out is on, in which
     * case fadeOutVolume does that.
     */
    private void fadeInVolume() {
        long fadeInEndTime = getFadeOffsetMillis();

        Player playerLocal = getFragment().playerView.getPlayer();
        if (playerLocal.getCurrentPosition() < fadeInEndTime) {
            float progress = (System.currentTimeMillis() - fadeInStartMillis) / (float) fadeDurationMillis;
            float volume = progress * progress;
            getFragment().playerView.getPlayer().setVolume(Math.min(volume, VideoEditSession.getInstance().getVideoVolume()));
            player.setVolume(Math.min(volume, VideoEditSession.getInstance().getAudioVolume()));
        } else {
            if (!VideoEditSession.getInstance().isFadeOut()) {
                player.setVolume(VideoEditSession.getInstance().getAudioVolume());
            }
        }

    }

    /**
     * The fade-out window starts fadeDurationMillis before endTime, or before the full duration
     * when the video is cut; an end of 10000 gives 8000. Inside it, volume is (1 - elapsed/2000)
     * squared, so 500 ms in gives about 0.56. Between fade-in end and fade-out start, it keeps
     * resetting fadeOutStartMillis to now and restores both configured volumes. Before fade-in end
     * it changes nothing.
     */
    private void fadeOutVolume() {

        long fadeInEndTime = VideoEditSession.getInstance().isTrimmed()
                ? VideoEditSession.getInstance().getStartTime() + fadeDurationMillis
                : fadeDurationMillis;
        long fadeOutStartTime = VideoEditSession.getInstance().getEndTime() - fadeDurationMillis;

        if (VideoEditSession.getInstance().isCut()) {
            fadeOutStartTime = VideoEditSession.getInstance().getDurationValue() - fadeDurationMillis;
        }

        if (getFragment().playerView.getPlayer().getCurrentPosition() > fadeOutStartTime) {
            // Stamps the ramp start if resume left the -1 sentinel, for example when playback
            // resumes inside the window.
            if (fadeOutStartMillis < 0) fadeOutStartMillis = System.currentTimeMillis();
            float progress = (System.currentTimeMillis() - fadeOutStartMillis) / (float) fadeDurationMillis;
            progress = 1 - progress; // reverse for fade out
            float volume = progress * progress;
            getFragment().playerView.getPlayer().setVolume(Math.min(volume, VideoEditSession.getInstance().getVideoVolume()));
            player.setVolume(Math.min(volume, VideoEditSession.getInstance().getAudioVolume()));
        } else if (getFragment().playerView.getPlayer().getCurrentPosition() > fadeInEndTime) {
            fadeOutStartMillis = System.currentTimeMillis();
            getFragment().playerView.getPlayer().setVolume(VideoEditSession.getInstance().getVideoVolume());
            player.setVolume(VideoEditSession.getInstance().getAudioVolume());
        }
    }

    private Activity getActivity() {
        return activity;
    }

    private Player getPlayer() {
        return player;
    }

    private VideoEditFragment getFragment() {
        return fragment;
    }

    private Handler getPlaybackHandler() {
        return playbackHandler;
    }

    private boolean isTrimFinished() {
        return trimFinished;
    }

    private void setTrimFinished(boolean trimFinished) {
        this.trimFinished = trimFinished;
    }

    private MediaPermissionRequest getPermissionPrompt() {
        return permissionPrompt;
    }

    private ImageButton getResumeButton() {
        return resumeButton;
    }

    private boolean isReadyToPlay() {
        return readyToPlay;
    }

    private void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    private ConstraintLayout getVolumeLayout() {
        return volumePanel;
    }

    private ConstraintLayout getAudioRowLayout() {
        return audioRowLayout;
    }

    private ConstraintLayout getTrimLayout() {
        return trimLayout;
    }

    private ImageView getAddTrackButton() {
        return addTrackButton;
    }

    private ConstraintLayout getMainControlsLayout() {
        return mainControlsLayout;
    }

    /**
     * Connects the scrub bar to the video player and keeps the audio in step with it. Scrub start
     * pauses the video and hides both play controls, each scrub position seeks the audio to the
     * matching point in its trim range, and scrub end pauses and shows the resume button.
     */
    private void setupScrubListener() {
        attachScrubBar();
        scrubBar.setOnProgressChangeListener(new VideoScrubProgressListener() {
            @Override
            public void onLeftHandleDown() {

            }

            @Override
            public void onLeftHandleUp() {

            }

            @Override
            public void onRightHandleDown() {

            }

            @Override
            public void onRightHandleUp() {

            }

            @Override
            public void onScrubEnd() {
                getFragment().pauseAfterScrub();
                getResumeButton().setVisibility(View.VISIBLE);
                getResumeButton().setEnabled(true);
                getFragment().playPauseButton.setVisibility(View.INVISIBLE);
                getFragment().playPauseButton.setEnabled(true);
            }

            @Override
            public void onScrubPosition(long position) {
                getFragment().scrubBar.setThumbPosition(position);
                // Maps the video position into the trim range. Trim 1000 to 4000 with the video at
                // 7500: 7500 % 3000 = 1500, plus 1000 gives 2500. An empty range stays at trimStart.
                long range = VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart();
                long effectivePosition = (range > 0 ? getFragment().playerView.getPlayer().getCurrentPosition() % range : 0) + VideoEditSession.getInstance().getAudioStart();
                getPlayer().seekTo(effectivePosition);
            }

            @Override
            public void onScrubStart() {
                getFragment().pauseAfterSeek();
                getFragment().playPauseButton.setVisibility(View.INVISIBLE);
                getFragment().playPauseButton.setEnabled(false);
                getResumeButton().setVisibility(View.INVISIBLE);
                getResumeButton().setEnabled(false);
            }
        });
    }

    /**
     * Loads the stored video volume as a 0 to 100 percentage (0.45 becomes 45) and maps each
     * change back by multiplying by 0.01. On the first call the listener is attached after
     * setProgress, so the initial value does not reach setVolumeValue; on later calls the old
     * listener is still attached and does, if the value changes.
     */
    private void initVolumeSeekBar() {
        volumeSeekBar.setProgress((int) (VideoEditSession.getInstance().getVideoVolume() * 100));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVolumeValue(progress * 0.01F);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Sets the fragment's clearRequested flag, then launches the audio gallery; its result returns
     * to the fragment under request code 1366.
     */
    private void openAudioGallery() {
        getFragment().clearRequested = true;
        getFragment().startActivityForResult(new Intent(getFragment().getContext(), AudioGalleryActivity.class), 1366);
    }

    private void triggerMusicGallery() {
        openMusicGallery();
    }

    /**
     * REORDER_TO_FRONT brings an existing gallery activity forward rather than stacking a new one.
     * Its result returns to the fragment under request code 1010, and the slide-up animation is
     * applied to the switch.
     */
    private void openMusicGallery() {
        Intent intent = new Intent(activity, MusicGalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getFragment().startActivityForResult(intent, 1010);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * The handler passed, onCancelDialog, removes the track; null is passed for the second
     * handler.
     */
    private void showConfirmDialog() {
        new DialogHelper().createDialog(activity, R.string.warning_title, R.string.stop_editing_message, "Ok", "Cancel", view -> onCancelDialog(view),
                null);
    }

    /**
     * Stores the value as the session's video volume and applies it to the video player. The icon
     * follows bands: 0 is mute, up to 0.30 is low, up to 0.70 is medium, above that is max; for
     * example, 45% gives 0.45 and the medium icon. With no video player it returns before saving
     * anything.
     */
    private void setVolumeValue(float volume) {
        Player player = getFragment().playerView.getPlayer();
        if (player == null) return;
        if (volume == 0) {
            volumeIcon.setImageResource(R.drawable.mute);
        } else if (volume > 0 && volume <= 0.30f) {
            volumeIcon.setImageResource(R.drawable.low);
        } else if (volume > 0.30f && volume <= 0.70f) {
            volumeIcon.setImageResource(R.drawable.medium);
        } else {
            volumeIcon.setImageResource(R.drawable.max);
        }
        VideoEditSession.getInstance().setVideoVolume(volume);

        getFragment().playerView.getPlayer().setVolume(VideoEditSession.getInstance().getVideoVolume());
        volumeSeekBar.setProgress((int) (VideoEditSession.getInstance().getVideoVolume() * 100));
    }

    /**
     * Toggles the video out of the "1" state and clears the session's audio track; the audio
     * player itself is not touched.
     */
    private void stopPlayback() {

        if (getFragment().playPauseButton.getTag().equals("1"))
            getFragment().playPauseButton.performClick();

        VideoEditSession.getInstance().setAudioUri(null);

    }

    /**
     * Shows the session's track name without its extension, switches the overlay to the audio row
     * and builds the player. Example: "song.mp3" gives the suffix ".mp3" and the name "song";
     * replace removes every occurrence of that suffix text, not only the last one.
     */
    void showTrackInfo() {

        String name = MediaUriUtils.getDisplayName(getActivity(), VideoEditSession.getInstance().getAudioUri(getActivity()));
        int extIndex = name.lastIndexOf('.');
        if (extIndex >= 0) {
            name = name.replace(name.substring(extIndex), "");
        }
        trackNameText.setText(name);
        audioRowLayout.setVisibility(View.VISIBLE);
        audioRowLayout.setTranslationY(0);
        mainControlsLayout.setVisibility(View.INVISIBLE);
        getFragment().overlayLayout = audioRowLayout;
        deleteButton.setVisibility(View.GONE);
        track_title_TV.setText(trackNameText.getText());
        trackInfoPanel.setVisibility(View.VISIBLE);

        // initPlayer runs last, after the UI switch, and reads the track from the session.
        initPlayer();
    }

    /**
     * Record toggle. While recording, it stops the recording, restores the idle UI and, if a file
     * was produced, makes that file the session's track, shows it and auto-starts playback. While
     * idle, it starts recording first, so a failure shows an error with the UI unchanged; it then
     * clears any track, pauses the video, resets the timeline and arms an auto-stop after the
     * video's duration.
     */
    private void togglePlayback() {
        if (audioClipController.isRecording()) {
            getFragment().overlayHelper.stopRotation(playButton);
            audioClipController.stopRecording();
            if (getFragment().playPauseButton.getTag().equals("1")) {
                getFragment().playPauseButton.performClick();
                getFragment().playPauseButton.setVisibility(View.INVISIBLE);
            }

            playButton.setImageResource(R.drawable.ic_round_play_arrow_24);
            statusText.setText(R.string.tap_play_to_preview);
            enableControls();
            // Cancels the pending auto-stop from replayIfPlaying.
            mainHandler.removeCallbacksAndMessages(null);
            // A recording that produced no file ends here, with no track set.
            if (audioClipController.getRecordedUri() == null) {
                return;
            }
            // A start of 0, with audioEnd and audioDuration both taken from
            // MediaUtils.getAudioDuration, sets the trim range to that full length.
            VideoEditSession.getInstance().setAudioUri(audioClipController.getRecordedUri());
            VideoEditSession.getInstance().setAudioStart(0);
            showTrackInfo();
            VideoEditSession.getInstance().setAudioEnd(MediaUtils.getAudioDuration(activity));
            VideoEditSession.getInstance().setAudioDuration(MediaUtils.getAudioDuration(activity));
            mainHandler.removeCallbacksAndMessages(null);
            getFragment().resetTimeline();
            getFragment().playerView.getPlayer().setVolume(VideoEditSession.getInstance().getVideoVolume());
            // Posted to run after the current pass; autoStartPlayback returns if the fragment is
            // no longer resumed.
            playButton.post((Runnable) this::autoStartPlayback);
        } else {
            try {
                // Recording starts before any state changes, so an IllegalStateException can exit
                // with the UI unchanged.
                audioClipController.startRecording();
            } catch (IllegalStateException exception) {
                showErrorDialog();
                exception.printStackTrace();
                return;
            }
            stopPlayback();
            getFragment().overlayHelper.startRotation(playButton);
            VideoEditSession.getInstance().setAudioUri(null);
            getFragment().pausePlayback();
            getFragment().resetTimeline();

            // Once posted, muteAndStop sets the video volume to 0 and clicks play/pause.
            playButton.post((Runnable) this::muteAndStop);
            disableControls();

            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.stop_record_icon_bg));
            playButton.setImageResource(R.drawable.stop_white);
            statusText.setText(R.string.tap_stop_to_end);

            // Auto-stop: after the session duration, replayIfPlaying clicks the play button again
            // if recording is still running.
            mainHandler.postDelayed(this::replayIfPlaying, VideoEditSession.getInstance().getDuration());
            // The play button stays disabled for one second, so a quick second tap cannot stop the
            // recording right after it starts.
            playButton.setEnabled(false);
            new Handler().postDelayed(this::enablePlayButton, 1000);
        }
    }

    /**
     * Starts the video only when its play/pause tag is "0", hiding the button first.
     */
    private void autoStartPlayback() {
        if (!getFragment().isResumed()) return;
        if (getFragment().playPauseButton.getTag().equals("0")) {
            getFragment().playPauseButton.setVisibility(View.INVISIBLE);
            getFragment().playPauseButton.performClick();
        }
    }

    private void muteAndStop() {

        if (!getFragment().isResumed()) return;
        getFragment().playerView.getPlayer().setVolume(0f);
        getFragment().playPauseButton.performClick();

    }

    private void replayIfPlaying() {
        if (audioClipController.isRecording()) playButton.performClick();

    }

    private void enablePlayButton() {
        playButton.setEnabled(true);
    }

    private void showErrorDialog() {

        new DialogHelper().createDialog(activity, R.string.warning_title, R.string.audio_recorder_error,
                null, null, null, null);
    }

    /**
     * Locks the fade, volume-icon and delete controls plus the fragment's play/pause, export,
     * help, reset and clear buttons during recording; enableControls must re-enable the same
     * eight.
     */
    private void disableControls() {

        fadeButton.setEnabled(false);
        getFragment().playPauseButton.setEnabled(false);
        volumeIcon.setEnabled(false);
        getFragment().exportButton.setEnabled(false);
        deleteButton.setEnabled(false);
        getFragment().helpButton.setEnabled(false);
        getFragment().resetButton.setEnabled(false);
        getFragment().clearButton.setEnabled(false);

    }

    private void enableControls() {

        fadeButton.setEnabled(true);
        getFragment().playPauseButton.setEnabled(true);
        volumeIcon.setEnabled(true);
        getFragment().exportButton.setEnabled(true);
        deleteButton.setEnabled(true);
        getFragment().helpButton.setEnabled(true);
        getFragment().resetButton.setEnabled(true);
        getFragment().clearButton.setEnabled(true);

    }

    /**
     * Goes through the seek bar so onProgressChanged applies the volume and icon; a bar already at
     * 0 reports no change.
     */
    private void onMuteClicked(View v) {
        volumeSeekBar.setProgress(0);

    }

    private void onMaxVolumeClicked(View v) {
        volumeSeekBar.setProgress(100);

    }

    /**
     * Ignored until the player has first become ready.
     */
    private void onResumeClicked(View v) {
        if (readyToPlay) return;
        getFragment().playPauseButton.performClick();


    }

    private void enableTrimStart() {
        scrubThumb.setEnabled(true);
    }

    /**
     * The thumb stays disabled for 200 ms while the trim tools are shown, so repeat taps are
     * dropped.
     */
    private void onTrimStartClicked(View v) {
        if (!enabled) return;
        scrubThumb.setEnabled(false);
        getFragment().overlayHelper.showGroup(trimLayout, true);
        trimLayout.postDelayed(this::enableTrimStart, 200);

    }

    private void onAudioRowClicked(View view) {
        getFragment().overlayLayout = audioRowLayout;
        getFragment().overlayHelper.hide(audioRowLayout);

    }

    /**
     * clearRequested is set even when the controller is disabled, because it comes before the
     * enabled check.
     */
    private void onCloseClicked(View view) {

        getFragment().clearRequested = true;

        if (!enabled) return;
        triggerMusicGallery();
        getFragment().pausePlayback();

    }

    /**
     * Pauses the video, then reuses the preview button's handler, which checks enabled and storage
     * permission.
     */
    private void onPreviewLeftClicked(View v) {

        if (getFragment().playPauseButton.getTag().equals("1"))
            getFragment().playPauseButton.performClick();

        previewButton.performClick();


    }

    /**
     * Pauses the video, then clicks trimStartButton, which leads to onCloseClicked and the music
     * gallery.
     */
    private void onPreviewRightClicked(View v) {

        if (getFragment().playPauseButton.getTag().equals("1"))
            getFragment().playPauseButton.performClick();


        trimStartButton.performClick();

    }

    /**
     * Callback target set by onConfirmClicked: it shows the main controls and clicks scrubThumb to
     * open the trim tools.
     */
    private void showTrimLayout() {
        getFragment().overlayHelper.clearCallback();
        getFragment().overlayLayout = mainControlsLayout;
        getFragment().overlayHelper.show(getFragment().overlayLayout);
        scrubThumb.performClick();
    }

    private void onConfirmClicked(View v) {

        if (getFragment().playPauseButton.getTag().equals("1"))
            getFragment().playPauseButton.performClick();

        getFragment().overlayHelper.hide(getFragment().overlayLayout);
        getFragment().overlayHelper.setCallback(this::showTrimLayout);


    }

    /**
     * Removes the track. It dismisses the edit dialog if it is still alive and visible, clears the
     * session track, swaps back to the main controls and resets audioStart to 0.
     * dismissAllowingStateLoss lets the dialog close even after the activity has saved its state.
     */
    private void onCancelDialog(View view) {

        if (dialogRef != null)
            if (dialogRef.get() != null)
                if (((EditAudioDialog) dialogRef.get()).isVisible())
                    ((EditAudioDialog) dialogRef.get()).dismissAllowingStateLoss();

        stopPlayback();
        getFragment().overlayLayout = mainControlsLayout;
        getFragment().overlayHelper.hideGroup(audioRowLayout, true);
        getFragment().overlayHelper.showGroup(mainControlsLayout, true);
        trackInfoPanel.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        VideoEditSession.getInstance().setAudioStart(0);

    }


    /**
     * Entry point of the record toggle. It builds the AudioClipController on first use and runs
     * togglePlayback at once, or after the permission checked by hasRecordAudioPermission is
     * granted; a denial does nothing.
     */
    public void startPlaybackWithPermission() {
        if (audioClipController == null) {
            audioClipController = new AudioClipController(activity, getFragment());
        }

        if (PermissionUtils.hasRecordAudioPermission(activity)) {
            togglePlayback();
        } else {
            permissionGate.requestPermissions(new PermissionRequest.PermissionListener() {
                @Override
                public void onGranted() {
                    togglePlayback();
                }

                @Override
                public void onDenied() {
                }
            });
        }
    }

    /**
     * The scrub bar follows the fragment's video player, not the audio player.
     */
    void attachScrubBar() {
        if (scrubBar != null)
            scrubBar.setMediaPlayer(getFragment().playerView.getPlayer());

    }

    /**
     * trimFinished is set before the track check, so the progress loop stops even without a track;
     * with a track, the audio player pauses and the resume button appears.
     */
    void pausePlayback() {
        trimFinished = true;
        if (VideoEditSession.getInstance().getAudioUri(activity) == null) {
            return;
        }
        if (getPlayer() != null) {

            getPlayer().setPlayWhenReady(false);
        }

        getResumeButton().setVisibility(View.VISIBLE);
    }

    void clickPlayButton() {
        playButton.performClick();
    }

    /**
     * Both listeners are removed before release. Once the field is nulled, resumePlayback returns
     * early until initPlayer runs again.
     */
    void releasePlayer() {
        if (getPlayer() != null) {
            getPlayer().removeListener(playerListener);
            getPlayer().removeListener(positionListener);
            getPlayer().release();
            player = null;
            PlayerHolder.releasePlayer();
        }
    }

    void releaseAudioClip() {
        if (audioClipController != null)
            audioClipController.release();
    }

    /**
     * Resets the video volume to 1 and runs initVolumeSeekBar again; because the old listener is
     * still attached, setting progress to 100 goes through setVolumeValue if the bar held another
     * value. Errors are printed and swallowed.
     */
    void resetTrimState() {
        try {
            trackInfoPanel.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            trimLayout.setVisibility(View.INVISIBLE);
            trimLayout.setTranslationY(trimLayout.getHeight());
            VideoEditSession.getInstance().setVideoVolume(1f);
            initVolumeSeekBar();
            getFragment().overlayHelper.hide(getFragment().overlayLayout);
            getFragment().overlayLayout = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Restarts the audio in step with the video, returning early when there is no audio player,
     * video player or track. The audio position is the video offset (relative to startTime unless
     * cut), wrapped by the trim length plus 100 ms and shifted by audioStart. Example: with
     * startTime 2000, video at 9000 and trim 1000 to 4000, the offset is 7000 and 7000 % 3100 =
     * 800, so the audio seeks to 1800.
     */
    void resumePlayback() {
        if (player == null) {
            return;
        }
        if (getFragment().playerView == null || getFragment().playerView.getPlayer() == null) {
            return;
        }
        if (VideoEditSession.getInstance().getAudioUri(activity) == null) {
            return;
        }
        trimFinished = false;

        long relativeCurrent = getFragment().playerView.getPlayer().getCurrentPosition() - VideoEditSession.getInstance().getStartTime();
        long currentPosition = VideoEditSession.getInstance().isCut() ? getFragment().playerView.getPlayer().getCurrentPosition() : relativeCurrent;
        long loopDuration = (VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart()) + 100;
        long effectivePosition = currentPosition % loopDuration + VideoEditSession.getInstance().getAudioStart();
        // Added before seekTo so that the seek's discontinuity starts playback.
        player.addListener(positionListener);
        // With fade-in on, the audio starts silent and fadeInVolume raises it.
        if (VideoEditSession.getInstance().isFadeIn()) {
            player.setVolume(0f);
        } else {
            player.setVolume(VideoEditSession.getInstance().getAudioVolume());

        }
        getFragment().playerView.getPlayer().setVolume(VideoEditSession.getInstance().getVideoVolume());
        // Resets both fade clocks; the -1 makes fadeOutVolume stamp its own start.
        fadeInStartMillis = System.currentTimeMillis();
        fadeOutStartMillis = -1;
        player.seekTo(effectivePosition);
        playbackHandler.post(progressRunnable);
        getResumeButton().setVisibility(View.INVISIBLE);
    }


}
