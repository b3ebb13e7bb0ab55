/*
 * Previews the session's video through a GL filter chain that crops, flips and rotates each frame
 * and then adds a blur effect, and returns the chosen blur settings to the caller. onCreate
 * rebuilds blurData and the list selections from the intent or saved state, binds the views and,
 * once media permission is confirmed, creates an ExoPlayer in setupPlayer. The first STATE_READY
 * builds the filter chain and calls setupPlayerListeners, which seeks to the start point; the
 * first seek discontinuity hides the loading overlay and starts playback. The seek bar, mask
 * switch and both lists change the shared blurData and rebuild the chain through applyGlFilter,
 * reading crop, flip, rotation and trim or cut times from the VideoEditSession singleton.
 */
package com.galdafen.cropvideos.blur;

import R.AppBaseActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.activities.PickerActivity;
import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.EffectModel;
import com.galdafen.cropvideos.blur.data.FilterType;
import com.galdafen.cropvideos.blur.data.MaskData;
import com.galdafen.cropvideos.blur.data.ShapeModel;
import com.galdafen.cropvideos.blur.data.ShapeType;
import com.galdafen.cropvideos.player.GPUPlayerView;
import com.galdafen.cropvideos.view.scrubber.VideoScrubBar;

import blur.BlurManager;
import blur.ShapeUtils;

import adapter.EffectAdapter;
import adapter.ShapeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.filter.FilterChain;
import app.filter.TransformFilter;

import app.media5.PlaybackErrorHandler;
import app.media5.PlaybackState;
import app.media5.PermissionUtils;
import app.media5.RangeUtil;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

import app.permission2.PermissionHelper;

import listener.AnimationListener;

public class BlurActivity extends AppBaseActivity implements ShapeAdapter.ShapeListener, EffectAdapter.EffectListener {

    /**
     * Selected index in shapeList, which holds the EffectAdapter. It is returned as
     * "item_position" and saved as "filter_position", so onCreate reads it back into
     * filterPosition.
     */
    private int effectPosition = 0;
    /**
     * Selected index in effectList, which holds the ShapeAdapter. It is returned as
     * "item_position_shape" and saved as "shape_position".
     */
    private int shapeIndex = 0;
    /**
     * Raw seek bar value from 0 to 100, saved as "seekbar_position". In onCreate a value of 0 is
     * treated as unset and replaced by blurData's stored seek bar value.
     */
    private int seekProgress = 0;
    /**
     * Starts true and is set true again by every prepareMediaItem. While it is true, onPlayClicked
     * ignores clicks, and it lets the READY setup in onPlayerStateChanged run once per prepared
     * player.
     */
    private boolean isPreparing = true;
    /**
     * Counts player rebuilds after the IllegalArgumentException playback error. It is only ever
     * incremented, so there are at most 10 rebuilds over the activity's life.
     */
    private int retryCount = 0;
    /**
     * Set false by startPlayback and true by pausePlayback and the scrub bar's animation end.
     * progressRunnable stops reposting itself once it is true.
     */
    private boolean isStopped = false;
    /**
     * Mirrors maskSwitch and is returned as "SWITCH_CHECKED". onCreate finally takes it from
     * blurData.isMaskReversed().
     */
    private boolean isMaskReversed = true;
    /**
     * Becomes true only after media permission is confirmed. Until then, seek bar changes update
     * blurData but do not build the filter chain.
     */
    private boolean hasPermission = false;

    /**
     * Effect settings changed by every control and returned under "_key_blur_data_". onCreate
     * replaces a missing value with a new BlurData, so the field is non-null after onCreate.
     */
    private BlurData blurData;

    private TextView shapeTab;
    private TextView effectTab;
    private SeekBar seekBar;
    private BlurCustomView blurView;
    private ImageView openShapesButton;
    private ImageButton playButton;
    private VideoScrubBar scrubBar;
    private RecyclerView shapeList;
    private RecyclerView effectList;
    private SwitchCompat maskSwitch;
    private ConstraintLayout effectPanel;
    private ConstraintLayout shapeListPanel;
    private ConstraintLayout controlsPanel;
    private ConstraintLayout shapePanel;
    private Animation panelAnimation;
    private GPUPlayerView playerView;
    private ImageView backButton;
    private ImageView doneButton;
    private FrameLayout loadingOverlay;
    private TextView currentTimeView;
    private TextView durationView;
    /**
     * Bundle passed to onCreate. Non-null means the activity is being restored, which makes
     * restoreSeekBarProgress use the saved seekProgress.
     */
    Bundle savedState;
    ActivityResultLauncher permissionLauncher;
    private Uri videoUri;
    /**
     * Created in setupPlayerListeners and reused there. progressRunnable reposts itself through
     * it.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Last blurData progress from the seek bar, in the range m·1.18. It is returned under
     * "blur_data".
     */
    private float progressValue;
    /**
     * Initial selections decoded in onCreate; setupEffectList copies shapePosition into shapeIndex
     * and setupShapeList copies filterPosition into effectPosition.
     */
    private int shapePosition;
    private int filterPosition;

    /**
     * Marks playback as paused, releases the current player and finishes with a slide-to-bottom
     * transition. Both the back button and the done button, after setting the result, end here.
     */
    private void exitActivity() {
        pausePlayback();
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
        finish();
        overridePendingTransition(R.anim.keep_activity, R.anim.slide_to_bottom);
    }

    /**
     * When cut, positions past the end position are shifted back by (end − start offset). For
     * example, end 8000, offset 2000 and position 9000 give 3000 ms. Otherwise the start offset is
     * subtracted: position 5000 with offset 2000 gives 3000 ms.
     */
    private String formatCurrentTime() {
        // Positions before the end time are returned unchanged when the session is cut.
        // progressRunnable only calls this when the session is not cut, so it always reaches the
        // start-offset branch.
        return VideoEditSession.getInstance().isCut()
                ? VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition()
                < VideoEditSession.getInstance().getEndTime() ? playerView.getPlayer().getCurrentPosition()
                : playerView.getPlayer().getCurrentPosition() - (VideoEditSession.getInstance().getEndTime() - VideoEditSession.getInstance().getStartTime()))
                : VideoUtils.formatDuration(playerView.getPlayer().getCurrentPosition() - VideoEditSession.getInstance().getStartTime());
    }

    /**
     * Records the filter type and rebuilds the whole chain so the new type is applied to the
     * preview.
     */
    private void applyFilterType(FilterType filterType) {
        blurData.setSelectedFilterType(filterType);
        applyGlFilter();
    }

    /**
     * Stores the shape and its drawable in blurData and passes the shape to blurView, whose mask
     * data applyGlFilter reads. The chain is then rebuilt.
     */
    private void applyShape(ShapeType shapeType, int solidDrawable) {
        blurData.setSelectedBlurType(shapeType);
        blurData.setSeDrawable(solidDrawable);
        blurView.setBlurType(shapeType);
        applyGlFilter();
    }

    private void initPlayButton() {
        // onPlayClicked compares this tag with equals, so the tag must be set before any click
        // arrives.
        playButton.setTag(PlaybackState.NOT_PLAYING);
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(blurSeekListener);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        doneButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the same extra keys that onCreate reads from its intent, so passing this
                // result back in restores the same selections.
                Intent intent = new Intent();
                intent.putExtra("_key_blur_data_", blurData);
                intent.putExtra("item_position", effectPosition);
                intent.putExtra("item_position_shape", shapeIndex);
                intent.putExtra("SWITCH_CHECKED", isMaskReversed);
                intent.putExtra("blur_data", progressValue);
                MaskData maskData = blurView.getMaskData();
                MaskData maskDataNew = maskData.copy();
                intent.putExtra("_key_mask_data_", maskDataNew);
                // -1 is Activity.RESULT_OK.
                setResult(-1, intent);
                exitActivity();
            }
        });

        openShapesButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closes the shape panel and returns to the effect panel. slideDown also makes
                // controlsPanel visible again, undoing onEffectSelected.
                effectPanel.setVisibility(View.VISIBLE);
                shapePanel.setVisibility(View.GONE);
                slideDown(shapePanel);
            }
        });

        shapeTab.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Highlights the shape tab and shows shapeListPanel in place of effectPanel. The
                // effect tab listener below does the reverse.
                shapeTab.setTextColor(getResources().getColor(R.color.white));
                effectTab.setTextColor(getResources().getColor(R.color.tool_color));
                shapeTab.setBackgroundColor(getResources().getColor(R.color.trans));
                effectTab.setBackground(getDrawable(R.drawable.drawable_for_tool_title));
                shapeListPanel.setVisibility(View.VISIBLE);
                effectPanel.setVisibility(View.GONE);
            }
        });

        effectTab.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                shapeTab.setTextColor(getResources().getColor(R.color.tool_color));
                effectTab.setTextColor(getResources().getColor(R.color.white));
                effectTab.setBackgroundColor(getResources().getColor(R.color.trans));
                shapeTab.setBackground(getDrawable(R.drawable.drawable_for_tool_tab));
                shapeListPanel.setVisibility(View.GONE);
                effectPanel.setVisibility(View.VISIBLE);
            }
        });

        playButton.setOnClickListener(this::onPlayClicked);

        // Unlike the seek bar, this listener rebuilds the chain without checking hasPermission. It
        // is attached after bindViews and restoreSeekBarProgress have set the switch, so those
        // initial setChecked calls do not trigger it.
        maskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMaskReversed = isChecked;
                blurData.setMaskReversed(isMaskReversed);
                applyGlFilter();
            }
        });
    }

    /**
     * Attaches to whichever player is current. setupPlayer builds a new player on each call, so
     * each player gets its own copy of this listener.
     */
    private void addPlayerListener() {
        playerView.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Rebuild the player a limited number of times for this known failure
                if (Objects.equals(error.getMessage(), "java.lang.IllegalArgumentException")) {
                    // Any other error, or this one after 10 rebuilds, falls through to
                    // PlaybackErrorHandler.
                    if (retryCount < 10) {
                        playButton.setTag(PlaybackState.NOT_PLAYING);
                        setupPlayer();
                        retryCount++;
                        return;
                    }
                }

                // Shows the error; its action pauses and returns to PickerActivity.
                new PlaybackErrorHandler(
                        BlurActivity.this,
                        view -> openPicker(view)
                ).showError(error, BlurActivity.class.getName());
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Runs on the first READY after prepareMediaItem. Clearing isPreparing before
                // setupPlayerListeners lets the play click issued after the first seek get past
                // onPlayClicked's guard.
                if (isPreparing && playbackState == Player.STATE_READY) {
                    playerView.onResume();
                    playerView.setVisibility(View.VISIBLE);
                    isPreparing = false;
                    applyGlFilter();
                    setupPlayerListeners();
                }

                if (playbackState == ExoPlayer.STATE_ENDED) {
                    // Resetting the tag makes the next click call startPlayback instead of
                    // pausePlayback.
                    playButton.setTag(PlaybackState.NOT_PLAYING);
                }
            }

            private void openPicker(View view) {
                pausePlayback();
                Intent intent = new Intent(BlurActivity.this, PickerActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing PickerActivity in the task is brought
                // forward and the activities above it are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Sizes playerView from the session's crop width, height and rotation, then replaces any
     * existing player with a new one and prepares the session's source.
     */
    private void setupPlayer() {
        playerView.onPause();
        playerView.onResume();
        playerView.setVideoSize(VideoEditSession.getInstance().getCropWidth(),
                VideoEditSession.getInstance().getCropHeight(),
                VideoEditSession.getInstance().getRotation()
        );

        // A new player is created on every call, including the error retries. The listener must be
        // added after setPlayer because it attaches to playerView.getPlayer().
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
        ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);
        // The overlay stays visible until setupPlayerListeners' one-shot listener sees the first
        // seek discontinuity.
        loadingOverlay.setVisibility(View.VISIBLE);
        // EXACT makes seeks land on the requested position rather than on a nearby sync frame.
        playerView.getPlayer().setSeekParameters(SeekParameters.EXACT);
        addPlayerListener();
        prepareMediaItem();
    }

    /**
     * Fills shapeList with the effect models and preselects filterPosition. Its
     * restoreSeekBarProgress call runs before setupSeekBar attaches blurSeekListener, so this
     * first setProgress does not reach blurData.
     */
    private void setupShapeList() {
        ArrayList shapeModels = ShapeUtils.getEffectModels(this);
        shapeList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        ShapeUtils.addSpacing(this, shapeList, 33);
        effectPosition = filterPosition;
        EffectAdapter effectAdapter = new EffectAdapter(this, shapeModels, this, effectPosition);
        restoreSeekBarProgress();
        shapeList.setAdapter(effectAdapter);
    }

    /**
     * Fills effectList with the shape models, preselects shapePosition and scrolls so the selected
     * item is on screen.
     */
    private void setupEffectList() {
        ArrayList effectModels = ShapeUtils.getShapeModels(this);
        effectList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        shapeIndex = shapePosition;
        ShapeUtils.addSpacing(this, effectList, 20);
        ShapeAdapter shapeAdapter = new ShapeAdapter(this, effectModels, this, shapeIndex);
        effectList.setAdapter(shapeAdapter);
        effectList.scrollToPosition(shapeIndex);
    }

    /**
     * Takes the uri from the saved "path" or, on a fresh start, from the intent's "path". The
     * session is updated only while it has no source, so an existing session source takes
     * precedence over this uri.
     */
    private void restoreVideoUri(Bundle state) {
        if (state != null)
            videoUri = state.getParcelable("path");
        else videoUri = getIntent().getParcelableExtra("path");

        if (VideoEditSession.getInstance().getSourceUri() == null) {
            VideoEditSession.getInstance().setSourceUri(videoUri);
            VideoEditSession.getInstance().loadMetadata(this);
        }
    }

    /**
     * Must run after setContentView. The incoming mask data is applied to blurView before any
     * filter is built, because applyGlFilter reads blurView's mask data.
     */
    private void bindViews(MaskData maskData) {
        seekBar = findViewById(R.id.seekBar);
        maskSwitch = findViewById(R.id.invertSwitch);
        maskSwitch.setChecked(isMaskReversed);
        effectPanel = findViewById(R.id.effectLayout);
        shapeListPanel = findViewById(R.id.moreLayout);
        controlsPanel = findViewById(R.id.secondLayout2);
        shapePanel = findViewById(R.id.secondLayout);
        playerView = findViewById(R.id.playerView1);
        scrubBar = findViewById(R.id.scrubBarView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        playButton = findViewById(R.id.playButton);
        openShapesButton = findViewById(R.id.openShapeLayout);
        shapeTab = findViewById(R.id.moreTab);
        effectTab = findViewById(R.id.effectTab);
        backButton = findViewById(R.id.backButton);
        doneButton = findViewById(R.id.doneButton);
        currentTimeView = findViewById(R.id.currentTimeText);
        durationView = findViewById(R.id.totalTimeText);
        blurView = findViewById(R.id.blurCustomView);
        shapeList = findViewById(R.id.shapeRecyclerView);
        effectList = findViewById(R.id.moreRecyclerView);

        if (maskData != null)
            blurView.setMaskData(maskData);

        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
    }

    private void onPlayClicked(View view) {
        // Clicks are ignored while the player is preparing. Without a player, the tag stays
        // NOT_PLAYING.
        if (isPreparing)
            return;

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

    /**
     * isStopped must be cleared before progressRunnable is posted, because the runnable stops
     * reposting once the flag is true. onPlayClicked's isPreparing guard ensures
     * setupPlayerListeners has already created progressRunnable.
     */
    private void startPlayback() {
        isStopped = false;
        scrubBar.startProgress();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(PlaybackState.PLAYING);
        new Handler(Looper.getMainLooper()).post(progressRunnable);
    }

    public void refreshFilterIfReady() {
        if (hasPermission)
            applyGlFilter();
    }

    /**
     * Uses the session's source uri rather than videoUri. Resetting isPreparing here lets the
     * READY setup run again for each newly built player.
     */
    private void prepareMediaItem() {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(VideoEditSession.getInstance().getSourceUri());
        MediaItem mediaItem = builder.build();
        isPreparing = true;
        playerView.getPlayer().setMediaItem(mediaItem);
        playerView.getPlayer().prepare();
    }

    SeekBar.OnSeekBarChangeListener blurSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With m the value RangeUtil.map returns, downsample is round(m·15+1) and progress is
            // m·1.18. For example, m = 0.5 gives round(8.5) = 9 and 0.59.
            float mappedProgress = RangeUtil.map(progress * 1f, 0f, 100f, 0f, 1f);
            blurData.setDownSample(Math.round((mappedProgress * 15f) + 1f));
            blurData.setProgress(mappedProgress * 1.18f);
            blurData.setBlurSeekbarValue(progress);
            progressValue = blurData.getProgress();
            seekProgress = progress;
            // Rebuilds the chain only after permission has been confirmed.
            refreshFilterIfReady();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onBackPressed() {
        // While the shape panel is open, back closes it the same way openShapesButton does.
        if (shapePanel.getVisibility() == View.VISIBLE) {
            shapePanel.setVisibility(View.GONE);
            slideDown(shapePanel);
            effectPanel.setVisibility(View.VISIBLE);
        } else {
            // Routes through exitActivity so playback is paused, the player released and the
            // screen finished.
            backButton.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MaskData maskData = null;
        // Registered unconditionally in onCreate, since the Activity Result API only accepts
        // registrations made before the activity is started. When permission is granted this way,
        // setupPlayer is called here.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Re-checks the actual permission state instead of reading the result map. Any
                    // exception during loading sets hasPermission to false and finishes the
                    // activity.
                    if (PermissionUtils.hasMediaPermission(this)) {
                        try {
                            restoreVideoUri(savedInstanceState);
                            hasPermission = true;
                            loadAfterPermission();
                            setupPlayer();
                        } catch (Exception e) {
                            hasPermission = false;
                            finish();
                        }
                    } else {
                        hasPermission = false;
                        finish();
                    }
                }
        );

        savedState = savedInstanceState;

        // On a fresh start the intent supplies the data and positions; on a restore the saved
        // bundle does. Both paths fall back to a new BlurData.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("_key_blur_data_"))
                blurData = intent.getParcelableExtra("_key_blur_data_");
            if (intent != null && intent.hasExtra("_key_mask_data_"))
                maskData = intent.getParcelableExtra("_key_mask_data_");
            shapePosition = getIntent().getIntExtra("item_position_shape", 0);
            filterPosition = getIntent().getIntExtra("item_position", 0);
            isMaskReversed = getIntent().getBooleanExtra("SWITCH_CHECKED", true);

            if (blurData == null)
                blurData = new BlurData();
        } else {
            blurData = savedInstanceState.getParcelable("_key_blur_data_");
            shapePosition = savedInstanceState.getInt("shape_position");
            filterPosition = savedInstanceState.getInt("filter_position");
            seekProgress = savedInstanceState.getInt("seekbar_position");
            isMaskReversed = savedInstanceState.getBoolean("SWITCH_CHECKED");
            if (blurData == null)
                blurData = new BlurData();
        }

        // Zero positions are treated as unset and derived from blurData. For example, if
        // blurData's shape type is the third ShapeType constant, shapePosition becomes 2; with no
        // match it stays 0.
        if (seekProgress == 0)
            seekProgress = blurData.getBlurSeekbarValue();
        if (shapePosition == 0) {
            ShapeType[] shapeTypes = ShapeType.values();
            for (int i = 0; i < shapeTypes.length; i++) {
                if (blurData.getSelectedShapeType() == shapeTypes[i]) {
                    shapePosition = i;
                    break;
                }
            }
        }

        if (filterPosition == 0) {
            FilterType[] filterTypes = FilterType.values();

            for (int i = 0; i < filterTypes.length; i++) {
                if (blurData.getSelectedFilterType() == filterTypes[i]) {
                    filterPosition = i;
                    break;
                }
            }
        }

        // blurData's flag sets the switch's initial state, replacing the values read above.
        isMaskReversed = blurData.isMaskReversed();

        setContentView(R.layout.activity_blur_custom_view);

        // bindViews must come first because every later step uses the views. setupSeekBar and
        // setupClickListeners attach their listeners only after the initial values are set.
        bindViews(maskData);
        setupShapeList();
        setupEffectList();
        initPlayButton();
        setupSeekBar();
        setupClickListeners();

        // If permission is already held, this runs the same sequence as the launcher callback;
        // otherwise that callback runs it after the request.
        if (PermissionUtils.hasMediaPermission(this)) {
            restoreVideoUri(savedInstanceState);
            hasPermission = true;
            loadAfterPermission();
            setupPlayer();
        } else {
            permissionLauncher.launch(
                    PermissionHelper.getSecondaryPermission().getNames().toArray(new String[0])
            );
        }
    }

    /**
     * Releases the current player and the current GL filter chain.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerView.onPause();
        if (playerView.getPlayer() != null)
            playerView.getPlayer().release();
        if (playerView.getGlFilter() != null)
            playerView.getGlFilter().release();
        playerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Creates a player here only if none exists yet and the session already has a source.
        if (playerView.getPlayer() == null) {
            if (VideoEditSession.getInstance().getSourceUri() != null)
                setupPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves under the keys onCreate reads on restore. shapeIndex and effectPosition are stored
        // as the shape and filter positions.
        outState.putParcelable("path", videoUri);
        outState.putParcelable("_key_blur_data_", blurData);
        outState.putInt("shape_position", shapeIndex);
        outState.putInt("filter_position", effectPosition);
        outState.putInt("seekbar_position", seekProgress);
        outState.putBoolean("SWITCH_CHECKED", isMaskReversed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playerView != null && playerView.getPlayer() != null) {
            // Clears playWhenReady on the current player.
            playerView.getPlayer().setPlayWhenReady(false);
        }
    }

    @Override
    public void onShapeSelected(ShapeModel shapeModel, int postion) {
        // blurView is reset before the new shape is applied and the chain rebuilt.
        shapeIndex = postion;
        blurView.reset();
        applyShape(shapeModel.getShapeType(), shapeModel.getSolidDrawable());
    }

    @Override
    public void onEffectSelected(EffectModel effectModel, int position, boolean show) {
        effectPosition = position;
        shapeTab.setFocusable(false);
        // When show is true, the seek bar returns to 50, which calls blurSeekListener if the value
        // changes, and the new filter type is applied. When it is false, the shape panel slides up
        // and the controls are hidden.
        if (show) {
            seekBar.setProgress(50);
            applyFilterType(effectModel.getFilterType());
        } else {
            controlsPanel.setVisibility(View.INVISIBLE);
            shapePanel.setVisibility(View.VISIBLE);
            shapePanel.startAnimation(panelAnimation);
            effectPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the scrub bar to the player, seeks to the start point and sets up the progress loop.
     * It runs after each new player reaches READY.
     */
    public void setupPlayerListeners() {
        scrubBar.setMediaPlayer(playerView.getPlayer());
        playerView.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                // The first seek finishes loading: start playback and enable the controls
                if (reason == ExoPlayer.DISCONTINUITY_REASON_SEEK) {
                    loadingOverlay.setVisibility(View.INVISIBLE);
                    playerView.getPlayer().removeListener(this);
                    playButton.performClick();
                    doneButton.setEnabled(true);
                    backButton.setEnabled(true);
                }
            }
        });

        // Every branch issues a seek, which the one-shot listener above waits for. A trimmed
        // session starts at its trim start; a cut or plain session starts at 0.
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

        scrubBar.setOnSeekBarChangeListener(new VideoScrubBar.ScrubListener() {
            @Override
            public void start() {
                pausePlayback();
                playButton.setTag(PlaybackState.NOT_PLAYING);
            }

            @Override
            public void progress(long progressMillis, boolean isDown) {
                currentTimeView.setText(VideoUtils.formatDuration(progressMillis));
            }

            @Override
            public void stop() {
                pausePlayback();
                playButton.setTag(PlaybackState.NOT_PLAYING);
            }
        });

        // The total shown is the session's end time.
        durationView.setText(" / " + VideoUtils.formatDuration(VideoEditSession.getInstance().getEndTime()));

        if (progressHandler == null) {
            progressHandler = new Handler(Looper.getMainLooper());
        }
        // Reposts itself while the scrub bar's progress is below the player duration and isStopped
        // is false. Any exception is printed and ends the loop.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerView.getPlayer() == null) {
                        return;
                    }

                    if (scrubBar.getProgress() < playerView.getPlayer().getDuration()) {
                        if (!isStopped) {
                            progressHandler.post(this);
                        }
                    }

                    if (!VideoEditSession.getInstance().isCut()) {
                        currentTimeView.setText(formatCurrentTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        scrubBar.setOnAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {
                // Called when the scrub bar's animation ends. It resets the play button, stops
                // progressRunnable and clears the scrub bar's animator.
                playButton.setImageResource(R.drawable.ic_play);
                playButton.setTag(PlaybackState.NOT_PLAYING);
                isStopped = true;
                scrubBar.animator = null;
            }
        });
    }

    /**
     * Makes controlsPanel visible and moves the view down by its own height over 200 ms.
     */
    public void slideDown(View view) {
        controlsPanel.setVisibility(View.VISIBLE);
        TranslateAnimation slideAnimation =
                new TranslateAnimation(
                        0,
                        0,
                        0,
                        view.getHeight());
        slideAnimation.setDuration(200);
        view.startAnimation(slideAnimation);
    }

    /**
     * Checks playButton and scrubBar for null. Pausing is done by stopping the scrub bar's
     * progress; the player is not called here.
     */
    public void pausePlayback() {
        if (playButton != null) {
            playButton.setTag(PlaybackState.NOT_PLAYING);
            playButton.setImageResource(R.drawable.ic_play);
        }
        isStopped = true;
        if (scrubBar != null) {
            scrubBar.stopProgress();
        }
    }

    /**
     * Runs on the UI thread once permission is confirmed. The seek bar listener is already
     * attached by then, so a changed progress reaches blurData before the stored shape is
     * reapplied.
     */
    public void loadAfterPermission() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreSeekBarProgress();
                applyShape(blurData.getSelectedShapeType(), blurData.getDrawableId());
            }
        });
    }

    /**
     * Order of sources for the seek bar: an intent "blur_data" BlurData, then the restored
     * seekProgress with the switch state, then 50. The local blurData shadows the field.
     */
    public void restoreSeekBarProgress() {
        BlurData blurData = getIntent().getParcelableExtra("blur_data");
        if (blurData != null) {
            seekBar.setProgress(blurData.getBlurSeekbarValue(), true);
        } else {
            if (savedState != null) {
                seekBar.setProgress(seekProgress);
                maskSwitch.setChecked(isMaskReversed);
            } else {
                seekBar.setProgress(50);
            }
        }
    }

    /**
     * Builds a new chain on each call and replaces the one on playerView: first the crop
     * transform, then the blur effect built from blurView's mask data and blurData.
     */
    public void applyGlFilter() {
        TransformFilter transformFilter = new TransformFilter();
        transformFilter.rotate(0);
        // Skew uses the crop offset over the video size on each axis. Scale uses the crop size
        // over the video size, negated on a flipped axis, and the session rotation is applied
        // last.
        transformFilter.skew(VideoEditSession.getInstance().getCropX() / VideoEditSession.getInstance().getVideoWidth(),
                VideoEditSession.getInstance().getCropY() / VideoEditSession.getInstance().getVideoHeight());
        // Negative scale flips the frame on that axis
        transformFilter.scale(VideoEditSession.getInstance().isFlippedHorizontally() ? ((VideoEditSession.getInstance().getCropWidth() / VideoEditSession.getInstance().getVideoWidth()) * -1)
                        : VideoEditSession.getInstance().getCropWidth() / VideoEditSession.getInstance().getVideoWidth(),
                VideoEditSession.getInstance().isFlippedVertically() ? ((VideoEditSession.getInstance().getCropHeight() / VideoEditSession.getInstance().getVideoHeight()) * -1)
                        : (VideoEditSession.getInstance().getCropHeight() / VideoEditSession.getInstance().getVideoHeight()));

        transformFilter.rotate(VideoEditSession.getInstance().getRotation());
        List filters = new ArrayList<>();
        filters.add(transformFilter);
        MaskData maskData = blurView.getMaskData();
        filters.add(BlurManager.getInstance().buildEffect(maskData, blurData, this));
        playerView.setGlFilter(new FilterChain(filters));
    }
}
