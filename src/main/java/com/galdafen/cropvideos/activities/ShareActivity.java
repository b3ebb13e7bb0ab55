/*
 * Shows a just-saved video with its own play/pause control and sends it to other apps through a
 * share chooser, either limited to one app package or open to all. onCreate reads the "path" extra
 * into videoUri, which the player, the media rescan and every share use. Each share button goes
 * through shareWithPackage: on Android 10 (API 29) the URI is shared at once, and on other
 * versions the file path is rescanned first, and the scanner's callback hands the resulting URI to
 * ShareRunnable on the UI thread, which calls shareVideo. The play state lives as a string tag,
 * "1" playing and "0" paused, on playButton, and playVideo and pauseVideo keep the tag and icon in
 * step. releasePlayer sets videoView to null, which turns later pauseVideo calls into no-ops.
 */
package com.galdafen.cropvideos.activities;

import R.AppBaseActivity;

import ads.InterstitialAdManager;

import ads.AdCallback;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.dialog.MarketInstallDialog;
import app.util.ToastUtils;
import app.share.ShareTarget;
import app.media5.AdDisplayHelper;
import app.media5.AppPreferences;
import app.media4.MediaStoreHelper;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;

public class ShareActivity extends AppBaseActivity {
    private Toolbar toolbar;
    /**
     * Read from the application once in onCreate and passed to both interstitial requests;
     * onResume reads the premium flag again on its own.
     */
    boolean premium;
    /**
     * Set only when the VideoView reports it is prepared, and released and cleared in
     * releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    private ImageButton playButton;
    private ImageView

            closeButton;
    private VideoView videoView;
    private TextView
            purchaseLabel;
    private ImageView
            infoButton,
            shareAllButton,
            facebookButton,
            gmailButton,
            messengerButton,
            instagramButton;
    private AppPreferences prefs;
    /**
     * Set true at the end of onCreate so only the first onResume schedules the ad fade-in; later
     * resumes only hide the container for premium users.
     */
    private boolean firstResume = false;
    private Uri videoUri;

    /**
     * An empty packageName means any app: it skips both the install check and setPackage, so the
     * chooser lists every handler of the video type. A named package that is not installed opens
     * the market install dialog under its display name, and nothing is sent.
     */
    void shareVideo(final String packageName, Uri localUri) {

        if (!packageName.isEmpty() && !isPackageInstalled(packageName)) {
            MarketInstallDialog.getInstance(this).show(getAppDisplayName(packageName), packageName);
            return;
        }
        Intent videoIntent = new Intent(Intent.ACTION_SEND);
        if (!packageName.equals(""))
            videoIntent.setPackage(packageName);
        videoIntent.setType("video/*");
        videoIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));

        videoIntent.putExtra(Intent.EXTRA_STREAM, localUri);
        // Grants the receiving app access to the content URI placed in EXTRA_STREAM.
        videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        videoIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_description));
        startActivity(Intent.createChooser(videoIntent, getString(R.string.share_selection_message)));
        // Re-enables the share-all button that its click handler disabled, posted to the button's
        // queue so it runs after the chooser has been started.
        shareAllButton.post(this::enableShareAllButton);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        applyStatusBarColor();


        bindViews();
        setupListeners();


        prefs = new AppPreferences(this);
        // prefs must exist before this, and the count must be raised before showInterstitialAd
        // reads it to decide on a second ad.
        incrementLaunchCount();
        premium = ((VideoCropApplication) getApplicationContext()).isPremium();
        // Relies on bindViews and setupListeners having run, because this reads playButton's tag,
        // which setupListeners set to "0".
        showInterstitialAd();

        Toast.makeText(this, getString(R.string.video_saved), Toast.LENGTH_SHORT).show();

        // Must run before setupVideoPlayer and the rescan below, since both use videoUri.
        readVideoUri();
        setupVideoPlayer();

        // Rescans the saved file so the media store lists the new video.
        scanMediaFile(MediaStoreHelper.getFilePath(this, videoUri));
        firstResume = true;
    }


    private void applyStatusBarColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.disabled_white));
    }

    /**
     * Returns false only when the package manager reports the name as unknown.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    @Override
    public void onBackPressed() {
        // Sends back through the close button so the video is paused and the player released
        // before the activity finishes.
        closeButton.performClick();
    }

    private void bindViews() {
        videoView = findViewById(R.id.vv);
        playButton = findViewById(R.id.play_button);
        closeButton = findViewById(R.id.close_button);
        infoButton = findViewById(R.id.info_image);
        facebookButton = findViewById(R.id.image_facebook);
        instagramButton = findViewById(R.id.image_insta);
        gmailButton = findViewById(R.id.image_gmail);

        shareAllButton = findViewById(R.id.btn_direct_share);
        purchaseLabel = findViewById(R.id.purchase_label);
        messengerButton = findViewById(R.id.image_messenger);
    }

    /**
     * Compares against the four ShareTarget packages; any other name, including the empty string,
     * gives "App".
     */
    public static String getAppDisplayName(String packageName) {
        if(packageName.contentEquals(ShareTarget.SHARE_PACKAGE_FB.getPackageName())) {
            return "Facebook";
        }else if(packageName.contentEquals(ShareTarget.SHARE_PACKAGE_INSTA.getPackageName())){
            return "Instagram";
        }else if(packageName.contentEquals(ShareTarget.SHARE_PACKAGE_MAIL.getPackageName())){
            return "Gmail";
        }else if(packageName.contentEquals(ShareTarget.SHARE_PACKAGE_MESSENGER.getPackageName())){
            return "Messenger";
        }
        return "App";
    }

    private void setupListeners() {
        // Starts as paused; onPlayPauseClicked treats any tag other than "1" as paused.
        playButton.setTag("0");

        playButton.setOnClickListener(this::onPlayPauseClicked);

        closeButton.setOnClickListener(this::onCloseClicked);


        purchaseLabel.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(ShareActivity.this, PurchasedActivity.class);
                startActivity(intent);
            }
        });

        infoButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                showToast();
            }
        });

        facebookButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                shareWithPackage(ShareTarget.SHARE_PACKAGE_FB.getPackageName());
            }
        });

        instagramButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                shareWithPackage(ShareTarget.SHARE_PACKAGE_INSTA.getPackageName());
            }
        });

        gmailButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                shareWithPackage(ShareTarget.SHARE_PACKAGE_MAIL.getPackageName());
            }
        });

        messengerButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                shareWithPackage(ShareTarget.SHARE_PACKAGE_MESSENGER.getPackageName());
            }
        });

        // The button stays disabled until shareVideo posts enableShareAllButton or
        // shareWithPackage fails to find a file path, so repeated taps cannot start several
        // shares.
        shareAllButton.setOnClickListener(new ClickDebouncer() {
            @Override
            public void onDebouncedClick(View v) {
                // Disable button
                shareAllButton.setEnabled(false);

                // Call share logic
                shareWithPackage("");

            }
        });
    }

    private void setupVideoPlayer() {
        videoView.setVideoURI(videoUri);
        // No built-in controller, so playButton is the only playback control.
        videoView.setMediaController(null);
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnCompletionListener(this::onVideoCompleted);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
    }

    private void enableShareAllButton() {
        shareAllButton.setEnabled(true);
    }


    private void onPlayPauseClicked(View v) {
        if (playButton.getTag().equals("1")) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    private void onCloseClicked(View v) {
        pauseVideo();
        releasePlayer();
        finish();
    }

    /**
     * Keeps the player for releasePlayer and shows the first frame, but does not start playback;
     * that waits for a tap on the play button.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;

        if (videoView != null) {
            videoView.seekTo(0);
        }

    }

    /**
     * Rewinds and resets the button to the play icon, so the next tap plays from the start.
     */
    private void onVideoCompleted(MediaPlayer mp) {
        if (videoView != null) {
            videoView.seekTo(0);
        }
        pauseVideo();

    }

    /**
     * Redraws the root layout when the system bars show or hide.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        CoordinatorLayout layout = findViewById(R.id.root_layout);
        layout.invalidate();
    }

    /**
     * The scan callback may arrive off the main thread, so the share is posted to the UI thread
     * with the URI the scanner returned.
     */
    private void onMediaScanned(String packageName, String path, Uri uri) {
        runOnUiThread(new ShareRunnable(this, packageName, uri));
    }

    /**
     * Called from both the close button and onDestroy; the null check on videoView makes the
     * second call do nothing. Playback is stopped and the listeners detached before the
     * MediaPlayer is released.
     */
    private void releasePlayer() {
        if (videoView != null) {

            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            videoView = null;
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        MarketInstallDialog.getInstance(this).release();
        super.onDestroy();
    }


    private void playVideo() {
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag("1");
    }

    private void showToast() {
        Toast.makeText(this, getString(R.string.share_screen_scanning_text), Toast.LENGTH_SHORT).show();
    }

    private void readVideoUri() {
        String path = getIntent().getStringExtra("path");
        videoUri = Uri.parse(path);
    }

    private void shareWithPackage(String packageName) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Only API 29 exactly shares videoUri directly. On, for example, API 30 the URI is turned
        // into a file path, a null path shows a toast and re-enables the share-all button, and
        // otherwise the share waits for the scan to finish.
        if (currentApiVersion == Build.VERSION_CODES.Q) {
            shareVideo(packageName, videoUri);
        } else {
            String path = MediaStoreHelper.getFilePath(this, videoUri);
            if (path == null) {
                ToastUtils.show(this, "Could not share video");
                enableShareAllButton();
                return;
            }

            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, (p, u) -> onMediaScanned(packageName, p, u));
        }


    }

    private void showInterstitialAd() {
        // The first interstitial request is made on every launch, with the premium flag left for
        // the ad manager to act on.
        InterstitialAdManager.getInstance().showAd(this, premium, new AdCallback() {
            @Override
            public void onAdFinished() {
                AdCallback.super.onAdFinished();

            }
        });

        // Show the ad again on odd launch counts
        int count = prefs.getLaunchCount();
        // With the count raised in onCreate, launches one, three, five, seven and nine get a
        // second request one second later, and from the eleventh launch on none is scheduled.
        if (count == 1 || count == 3 || count == 5 || count == 7 || count == 9) {


            // Pauses through the button if the video is playing, so the icon and tag change with
            // it.
            if (playButton.getTag().equals("1")) {
                playButton.performClick();
            }

            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            InterstitialAdManager.getInstance().showAd(ShareActivity.this, premium, new AdCallback() {
                                @Override
                                public void onAdFinished() {
                                    AdCallback.super.onAdFinished();

                                }
                            });
                        }
                    },
                    1000);


        }
    }

    /**
     * Stored in AppPreferences, so the count carries over between launches.
     */
    private void incrementLaunchCount() {
        prefs.setLaunchCount(prefs.getLaunchCount() + 1);
    }

    protected void pauseVideo() {
        // videoView is null after releasePlayer, so this returns early once the player is gone.
        if (videoView == null) return;

        videoView.pause();
        playButton.setImageResource(R.drawable.ic_play);
        playButton.setTag("0");
    }

    @Override
    protected void onPause() {
        // Pausing here also resets the button, so when the user returns playback waits for a tap.
        pauseVideo();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isPremium = ((VideoCropApplication) getApplicationContext()).isPremium();
        final LinearLayout adContainer = findViewById(R.id.native_ad_container);


        if (firstResume) {
            // The first resume fades the native ad container in with no delay, whatever the
            // premium state.
            AdDisplayHelper.scheduleFadeIn(this, 0, findViewById(R.id.native_ad_container));
            firstResume = false;
        } else if (isPremium) {
            adContainer.setVisibility(View.GONE);
        }

        // Registered again on every resume.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);
    }
}
