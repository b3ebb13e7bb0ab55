/*
 * Hosts the video editing screen: it gets media permission, reads the source video from a "path"
 * extra or a shared ACTION_SEND stream, stores it in the VideoEditSession singleton and hands
 * loading to a VideoEditFragment. processVideo checks whether the format is supported. If it is
 * not, processVideo estimates the transcoded size against OutputSizeLimiter and either sends the
 * user back to PickerActivity or transcodes behind a progress dialog. The transcoded result is
 * written back into the intent's "path" extra. Leaving for the picker sets touchBlocked, so later
 * touches are swallowed. Permission dialogs are kept in progressDialog so that onResume can
 * dismiss one and retry the load once permission is held.
 */
package com.galdafen.cropvideos.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.onBoarding.OnBoardingUtils;

import app.audio.TranscodeTask;
import R.AppBaseActivity;
import blur.BlurManager;
import limits.OutputSizeLimiter;
import app.media5.DeveloperSettings;
import app.media5.DialogHelper;
import app.media5.PermissionUtils;
import app.media5.VideoEditSession;
import app.media5.VideoSizeUtils;
import app.media5.VideoUtils;
import app.permission2.PermissionHelper;
import transcode.MediaSupportChecker;
import transcode.Transcoder;
import app.ui2.VideoEditFragment;
import app.value.UriValue;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppBaseActivity {

    /**
     * Last system UI visibility seen by onSystemUiChanged. It starts at 0 and is updated only
     * while it differs from 4, so once it holds 4 it keeps that value.
     */
    private int lastUiVisibility;
    FrameLayout container;
    /**
     * Holds the permission dialog stored by onOpenSettingsClick or onRetryPermissionClick.
     * onResume dismisses it, clears it and reloads the video once media permission is held.
     */
    private AlertDialog progressDialog;
    /**
     * False between onPause and onResume; onSystemUiChanged ignores changes while it is false.
     */
    private boolean resumed = true;


    // Set once onNewIntent has been called
    private boolean newIntentReceived = false;

    /**
     * Set to each new instance in onCreate before the task-root check, so it points to the latest
     * created MainActivity even when that instance finishes at once.
     */
    public static AppCompatActivity currentActivity;
    /**
     * Once true, dispatchTouchEvent swallows every touch; nothing in this class sets it back to
     * false.
     */
    private boolean touchBlocked = false;
    private ActivityResultLauncher permissionLauncher;
    VideoEditFragment mainFragment;
    VideoEditSession videoManager;

    // Colors the status bar
    private void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }
    // Loads the video, or asks whether it should be transcoded first
    private void processVideo(Uri videoUri) {
        // The checker also supplies the video's width and height, which are reused for the size
        // estimate and as the transcode target.
        MediaSupportChecker checker = new MediaSupportChecker(this, videoUri);
        MediaSupportChecker.Result result = checker.checkSupport();
        if (result instanceof MediaSupportChecker.Result.Success) {
            mainFragment.loadMediaInfo();
            mainFragment.loadPlayer();
        } else {
            MediaSupportChecker.Result.Failure failure = (MediaSupportChecker.Result.Failure) result;
            // With this developer setting on, an unsupported file shows no dialog, and the
            // purchase-info update at the end of the method is skipped as well.
            if (DeveloperSettings.isAlwaysFinishActivities(getApplicationContext())) return;
            if (failure.getStatus() == MediaSupportChecker.Status.NEED_TRANSCODING) {
                long maxSizeKB = OutputSizeLimiter.getInstance().getMaxSize(this);
                // Duration is read in milliseconds and truncated to whole seconds, e.g. 90500 ms
                // gives 90.
                long input = TimeUnit.MILLISECONDS
                        .toSeconds(VideoUtils.extractLongMetadataFromUri(this, videoUri, MediaMetadataRetriever.METADATA_KEY_DURATION));
                // The 1.0f factor forces float division for the aspect ratio, e.g. 1920 by 1080
                // gives about 1.78. The byte estimate divided by 1024 is in KB, the same unit as
                // maxSizeKB.
                long outputSizeKb = VideoSizeUtils
                        .Companion
                        .estimateBytesForDuration(input, new UriValue(this, videoUri), checker.getWidth() / (1.0f * checker.getHeight()), false) / 1024;
                // If the estimate is too large to transcode, the only button returns to the
                // picker. Otherwise the user chooses between transcoding and going back.
                if (outputSizeKb > maxSizeKB) {
                    new DialogHelper()
                            .createDialog(this, R.string.dialog_max_size_title, R.string.dialog_max_size_message, getString(R.string.dialog_msg_transcode_answer_yes), null,
                                    this::onBlockedProceedClick,
                                    null
                            );
                } else {
                    new DialogHelper()
                            .createDialog(this, R.string.dialog_msg_transcode_title, R.string.dialog_msg_transcode_question,
                                    getString(R.string.dialog_msg_transcode_answer_yes),
                                    getString(R.string.dialog_msg_transcode_answer_no),
                                    view -> onTranscodeConfirmClick(videoUri, checker, view),
                                    this::onTranscodeCancelClick
                            );
                }
            } else {
                // Failures other than NEED_TRANSCODING show the checker's own message, with a
                // single button that goes back to the picker.
                new DialogHelper()
                        .createSimpleDialog(this, "", failure.getMessage(), null,
                                "", this::onTooLargeOkClick, null);
            }
        }
        ((VideoCropApplication) getApplication()).getAppConfig().getData().getPurchaseInfo()
                .setShowSubscriptionInFirstLaunch(String.valueOf(5000));

    }

    /**
     * setFlags replaces any existing flags with CLEAR_TOP, so an existing PickerActivity in the
     * task is reused and activities above it are cleared. finish then removes this activity too.
     */
    private void openPicker() {
        Intent intent = new Intent(this, PickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void onBlockedProceedClick(View view) {
        // Blocks touches before leaving, so no further input reaches this screen while it
        // finishes.
        this.touchBlocked = true;
        openPicker();
    }

    private void onTranscodeConfirmClick(Uri videoUri, MediaSupportChecker checker, View view) {
        cropVideoWithProgress(videoUri, checker.getWidth(), checker.getHeight());
    }

    private void onTranscodeCancelClick(View view) {
        this.touchBlocked = true;
        openPicker();
    }

    private void onTooLargeOkClick(View view) {
        openPicker();
    }

    /**
     * Calls postLayoutSetup only while resumed and only when the visibility actually changed. For
     * example, with lastUiVisibility 0, a change to 2 is relayed and 2 is stored, while a repeated
     * 2 does nothing.
     */
    private void onSystemUiChanged(int visibility) {
        if (this.resumed) {
            int i = this.lastUiVisibility;
            if (visibility != i && i != 4) {
                this.mainFragment.postLayoutSetup();
                this.lastUiVisibility = visibility;
            }
        }
    }

    /**
     * Invalidates each of the three layouts that is non-null so it redraws. The views looked up in
     * onResume can be null when they are not in the hierarchy yet.
     */
    private void invalidateLayouts(ConstraintLayout controlContainer, ConstraintLayout playerLayout, int visibility) {
        if (controlContainer != null) {
            controlContainer.invalidate();
        }
        if (playerLayout != null) {
            playerLayout.invalidate();
        }
        FrameLayout frameLayout = this.container;
        if (frameLayout != null) {
            frameLayout.invalidate();
        }
    }

    private void onErrorOkClick(View view) {
        restartPicker();
    }

    /**
     * Requests both storage permissions with code 1000; onRequestPermissionsResult handles the
     * result for that code.
     */
    private void onStoragePermissionClick(DialogHelper helper, View view) {
        helper.getDialog().dismiss();
        ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                1000);
    }

    /**
     * A "path" extra comes from an earlier transcode or a handled share intent and takes priority.
     * Without it, the intent is treated as a possible ACTION_SEND share.
     */
    private void loadVideoFromIntent() {
        if (getIntent().getStringExtra("path")!=null) {
            Uri uri = Uri.parse(getIntent().getStringExtra("path"));
            VideoEditSession.getInstance().setSourceUri(uri);
          processVideo(VideoEditSession.getInstance().getSourceUri());
        }
        else if (getIntent().getStringExtra("path")==null){
            handleSendIntent(getIntent());
        }

    }

    /**
     * Adapts a Runnable to the dialog click listener signature; the dialog and which arguments are
     * not used.
     */
    private static void runDialogAction(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    /**
     * The dialog stays open and is stored, so onResume can dismiss it when the user returns from
     * the settings screen with permission granted.
     */
    private void onOpenSettingsClick(DialogHelper helper, View view) {
        this.progressDialog = helper.getDialog();
        openAppSettings();
    }

    /**
     * The dialog is stored even though it was dismissed, so onResume still finds it and calls
     * postIntentLoad once permission is held.
     */
    private void onRetryPermissionClick(DialogHelper helper, View view) {
        helper.getDialog().dismiss();
        this.progressDialog = helper.getDialog();
        requestReadStoragePermission();
    }

    // Transcodes the video while a progress dialog is shown
    private void cropVideoWithProgress(Uri videoUri, long outputVideoWidth, long outputVideoHeight) {
        // The checker's width and height become the requested output size, so the transcode
        // targets the source dimensions.
        Transcoder transcoder = new Transcoder(this, videoUri, outputVideoWidth, outputVideoHeight);
        // The cancel button stops the transcoder; the listener's onCanceled then closes the dialog
        // and returns to the picker.
        ProgressDialog dialog = createProgressDialog(this, () -> transcoder.cancel());
        transcoder.start(new TranscodeTask.ExtractionListener() {

            private void handleCancel(ProgressDialog dialog) {
                MainActivity.this.touchBlocked = true;
                dialog.dismiss();
                openPicker();
            }

            private void handleComplete() {
                MainActivity.this.mainFragment.loadMediaInfo();
                MainActivity.this.mainFragment.loadPlayer();
            }

            private void handleError(ProgressDialog dialog) {
                MainActivity.this.touchBlocked = true;
                Context context = MainActivity.this;
                Toast.makeText(context, context.getString(R.string.msg_transcode_failed), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                openPicker();
            }

            @Override
            public void onProgress(double v) {
                // Progress is a fraction scaled to the dialog's 0 to 100 range, e.g. 0.42 shows
                // 42.
                dialog.setProgress((int) (v * 100));
            }

            @Override
            public void onError(Exception e) {
                // UI work is posted with runOnUiThread, which runs it at once if the callback is
                // already on the main thread.
                runOnUiThread(() -> handleError(dialog));
            }

            @Override
            public void onComplete() {
                dialog.dismiss();
                // Writing the output into the "path" extra makes any later loadVideoFromIntent
                // load the transcoded file instead of the original.
                getIntent().putExtra("path", transcoder.getDestinationOrThrow().toString());
                Uri uri = Uri.parse(MainActivity.this.getIntent().getStringExtra("path"));
                VideoEditSession.getInstance().setSourceUri(uri);
                runOnUiThread(() -> handleComplete());
            }

            @Override
            public void onCanceled() {
                runOnUiThread(() -> handleCancel(dialog));
            }
        });
    }

    //Request read storage permission
    private void requestReadStoragePermission() {
        // The explanation dialog appears only when READ_EXTERNAL_STORAGE is not yet granted. Its
        // button dismisses the dialog and makes the actual request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            DialogHelper helper = new DialogHelper();
            helper.showInfoDialog(this, view ->  onStoragePermissionClick(helper, view), null);
        }
    }


    private void postIntentLoad() {
        // Posting defers the load to a later main-thread pass. When this is called just before
        // addMainFragment, mainFragment is therefore already assigned by the time processVideo
        // uses it.
        container.post(() -> loadVideoFromIntent());
    }

    private ProgressDialog createProgressDialog(Context context, Runnable cancelAction) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(getString(R.string.dialog_msg_transcode_progress_title));
        dialog.setMessage(getString(R.string.dialog_msg_transcode_progress_message));
        // The dialog cannot be closed by back or an outside touch, so its negative button is the
        // only way to stop the transcode from the dialog.
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        // A maximum of 100 matches the scaling in onProgress.
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_msg_transcode_answer_no), (d, w) -> runDialogAction(cancelAction, d, w));
        dialog.show();
        return dialog;
    }


    //Handle permissions
    private void handlePermissionDenied(String Permission) {
        // With no rationale to show, a dialog offers opening app settings or retrying, and the
        // choice stores the dialog for onResume. Otherwise, only a READ_EXTERNAL_STORAGE denial is
        // asked about again.
        if (!shouldShowRequestPermissionRationale(Permission)) {
            DialogHelper helper = new DialogHelper();
            helper.showInfoDialog(this, view -> this.onOpenSettingsClick(helper, view), view -> this.onRetryPermissionClick(helper, view));
            return;
        }
        if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(Permission)) {
            requestReadStoragePermission();
        }
    }

    private void openAppSettings() {
        // Opens this app's system details page, where the user can grant the permission by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Same as openPicker, except that addFlags keeps any flags already on the new intent, which
     * has none here.
     */
    private void restartPicker() {
        Intent intent = new Intent(this, PickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    //React with  intent when we open external from another application
    public void handleSendIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        try {
            // A null action or type throws NullPointerException. The catch below reports that as
            // an open error, just like a non-video type or a missing stream. Actions other than
            // ACTION_SEND do nothing.
            if (action.equals(Intent.ACTION_SEND)) {
                if (!type.startsWith("video/")) {
                    throw new RuntimeException();
                }
                Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);


                if (videoUri == null) {
                    throw new NullPointerException();
                }
                VideoEditSession.getInstance().reset();
                // After onNewIntent the fragment already exists, so it and the blur state are
                // reset and the video loads at once. On first launch, the load instead waits 500
                // ms on the main thread.
                if (newIntentReceived) {

                    mainFragment.resetAll();
                    BlurManager.getInstance().reset();
                    VideoEditSession.getInstance().setSourceUri(videoUri);
                    // Storing the stream as "path" lets later loadVideoFromIntent calls take the
                    // direct branch.
                    intent.putExtra("path", videoUri.toString());
                    processVideo(VideoEditSession.getInstance().getSourceUri());
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VideoEditSession.getInstance().setSourceUri(videoUri);
                            processVideo(VideoEditSession.getInstance().getSourceUri());
                        }
                    }, 500);
                }
            }
        } catch (RuntimeException e1) {
            e1.printStackTrace();
            new DialogHelper()
                    .createDialog(this, R.string.dialog_msg_open_error_title, R.string.dialog_msg_open_error_message,
                            null, null, this::onErrorOkClick, null);
        }
    }

    // Ignores all touches while touchBlocked is set
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes the event, so no view receives it.
        if (touchBlocked) {
            return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    // The first method when we open the activity and this method used for init the application view and variables
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first in onCreate because activity result launchers must be registered before
        // the activity is started.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(Object result) {
                        // Rechecks permission through PermissionUtils rather than reading the
                        // result map. Without media permission, or if the setup throws, onboarding
                        // starts instead and this activity finishes.
                        if (PermissionUtils.hasMediaPermission(MainActivity.this)) {

                            try {
                                postIntentLoad();
                                addMainFragment();
                            }
                            catch (Exception ex) {
                                MainActivity.this.finish();
                                OnBoardingUtils.Companion.startOnBoarding(MainActivity.this);

                            }

                        } else {
                            MainActivity.this.finish();
                            OnBoardingUtils.Companion.startOnBoarding(MainActivity.this);

                        }

                    }
                });
        videoManager = VideoEditSession.getInstance();
        // Blur state is reset only on a fresh launch, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            BlurManager.getInstance().reset();
        }
        currentActivity = this;
        // A launcher start while the task is already running only closes this instance
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }

        setContentView(R.layout.main_activity);
        container = findViewById(R.id.container);

        setupStatusBar();

        // Without media permission, the secondary permission names are requested, and the launcher
        // callback above makes the same two calls on success.
        if (PermissionUtils.hasMediaPermission(this)) {
            postIntentLoad();
            addMainFragment();
        } else {
            String[] s = PermissionHelper
                    .getSecondaryPermission()
                    .getNames()
                    .toArray(new String[0]);
            permissionLauncher.launch(s);
        }
        // Back never leaves this screen: the press goes to the fragment's clickPlayIfEnabled, and
        // does nothing before mainFragment exists.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mainFragment != null) {
                    mainFragment.clickPlayIfEnabled();
                }
            }
        });
    }

    private void addMainFragment() {
        mainFragment = VideoEditFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mainFragment, "main_fragment").commit();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                (visibility) -> onSystemUiChanged(visibility));

    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which handleSendIntent and later
        // loadVideoFromIntent read.
        setIntent(intent);
        // Tells handleSendIntent to reset the already loaded editor and load without delay.
        this.newIntentReceived = true;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        handleSendIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Only the first permission and result are examined; an empty result, as when the
            // request is interrupted, changes nothing.
            String Permission = permissions.length > 0 ? permissions[0] : null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                postIntentLoad();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                handlePermissionDenied(Permission);
            }
        } else if (requestCode == 1090) {
            // Passes to the fragment whether the first result equals PERMISSION_GRANTED, which is
            // 0.
            this.mainFragment.onVisibilityChanged(grantResults.length > 0 && grantResults[0] == 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // A stored permission dialog together with granted permission means the user came back
        // from settings or a retry. The dialog is closed, cleared and the load runs once.
        if (PermissionUtils.hasMediaPermission(this)) {
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                this.progressDialog = null;
                postIntentLoad();
            }
        }
        View decorView = getWindow().getDecorView();
        ConstraintLayout controlContainer = findViewById(R.id.transformation_container);
        ConstraintLayout playerLayout = findViewById(R.id.player_layout);
        // A view keeps only one system UI visibility listener, so whichever of this one and the
        // one from addMainFragment was set last receives the changes.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> invalidateLayouts(controlContainer, playerLayout, visibility));
    }
}
