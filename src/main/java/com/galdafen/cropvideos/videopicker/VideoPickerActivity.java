/*
 * Shows the device's videos in a four-column grid, filtered by a bucket picked from a collapsible
 * top sheet and ordered by a stored sort preference. Start-up first checks storage permission:
 * without it, PermissionHelper dialogs lead either to a system request with code 1000 or to the
 * app settings page, and initializeScreen runs only once permission is granted. initializeScreen
 * binds views, creates the MediaViewModel and observes its buckets and videos. setBucketList and
 * onVideosLoaded are the entry points that rebuild the bucket list and video grid from loaded
 * data. The sheet's open or closed state is mirrored in the filter view's tag and in the toolbar
 * buttons, and a bucket picked while the sheet is open is applied only when the sheet leaves the
 * expanded state.
 */
package com.galdafen.cropvideos.videopicker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.SettingsActivity;
import com.galdafen.cropvideos.pojo.MediaFile;
import com.galdafen.cropvideos.utils.ActivityHelper;
import com.galdafen.cropvideos.utils.AdLoader;
import com.galdafen.cropvideos.utils.AppLifecycleManager;
import com.galdafen.cropvideos.utils.ClickListener;
import com.galdafen.cropvideos.utils.LayoutHelper;
import com.galdafen.cropvideos.utils.PermissionHelper;
import com.galdafen.cropvideos.utils.SubscriptionPrompt;
import com.galdafen.cropvideos.utils.TopSheetBehavior;
import com.galdafen.cropvideos.utils.UpdateManager;
import com.google.android.gms.ads.AdView;
import com.mod.dlg;

import java.util.List;

public class VideoPickerActivity extends AppCompatActivity {

    /* ---------------- UI ---------------- */

    private RecyclerView videoRecyclerView, bucketRecyclerView;

    /**
     * Filter button that shows the current bucket name; its tag is "0" while the top sheet is
     * collapsed and "1" while it is expanded, and toggleTopSheet reads that tag to decide which
     * way to go.
     */
    public TextView bucketFilterView;

    private ImageButton settingsButton, purchaseButton;

    private TextView closeButton;

    private View topSheet;

    /**
     * Permission dialog kept while the user is away in the app settings page, so that onStart can
     * dismiss it and build the screen on return; it is cleared once permission is granted.
     */
    private AlertDialog permissionDialog;

    /* ---------------- Business ---------------- */

    public MediaViewModel viewModel;

    /**
     * Drives the bucket sheet, using state 3 for expanded and 4 for collapsed, as the comments at
     * each setState call note.
     */
    private TopSheetBehavior topSheetBehavior;

    private VideoAdapter videoAdapter;

    private BucketAdapter bucketAdapter;

    private AdView adView;

    private UpdateManager updateManager;

    /* ---------------- State ---------------- */

    String[] permissions = {

            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };

    /**
     * Bucket passed to loadVideos; the empty string means all buckets, and setSelectedBucket shows
     * the "all" label for it.
     */
    private String selectedBucket = "";

    /**
     * Once initPreferences or a settings result has run, this holds "DESC" or "ASC", and that
     * value is what loadVideos receives.
     */
    private String sortOrder = "Newest First";

    /**
     * Bucket chosen while the sheet was open; the sheet callback applies it on the next
     * non-expanded state and only while bucketSelectPending is true, so each choice is applied at
     * most once.
     */
    private String pendingBucket = "";

    private boolean bucketSelectPending;

    private ActivityHelper settingsStore;

    /* ---------------- Lifecycle ---------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called with this activity before super.onCreate, ahead of any layout or permission work.
        dlg.Show(this);

        super.onCreate(savedInstanceState);

        settingsStore = new ActivityHelper(this);

        setContentView(R.layout.activity_video_picker);

        setupToolbar();

        // Builds the screen right away when permission is already held; otherwise only the
        // rationale dialog is shown and viewModel stays null.
        checkPermissionAndLoad();

        // Returns early while viewModel is null, so without permission this call does nothing.
        reloadVideos();

        loadAd();

        initUpdateManager();

    }

    @Override
    protected void onDestroy() {

        // Same call as in onResume, so the manager is released both when the screen returns and
        // when it is destroyed.
        AppLifecycleManager.getInstance().release();

        if (adView != null) {

            // The listener is removed before destroy so no ad callback reaches this activity after
            // it is gone.
            adView.setAdListener(null);

            adView.destroy();

        }

        super.onDestroy();

    }

    @Override
    protected void onPause() {

        // The grid exists only after a successful initializeScreen, so on a screen still waiting
        // for permission nothing is saved.
        if (videoRecyclerView != null &&
                videoRecyclerView.getLayoutManager() != null) {

            // The cast holds because setupVideoGrid is the only place that sets this recycler's
            // layout manager, and it always uses a GridLayoutManager.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) videoRecyclerView.getLayoutManager();

            int firstVisiblePosition =
                    layoutManager.findFirstVisibleItemPosition();

            ((VideoCropApplication) getApplicationContext())
                    .saveFirstVisiblePosition(firstVisiblePosition);

            View firstView =
                    layoutManager.findViewByPosition(firstVisiblePosition);

            if (firstView != null) {

                // Measures how much of the first visible row is above the visible area; with a
                // height of 200, bottom padding of 0 and a decorated bottom of 150, offset is 50
                // and the saved value becomes -50 - 16 = -66, which setupVideoGrid later hands to
                // scrollToPositionWithOffset.
                int offset =
                        firstView.getHeight()
                                - layoutManager.getPaddingBottom()
                                - layoutManager.getDecoratedBottom(firstView);

                ((VideoCropApplication) getApplicationContext())
                        .saveScrollOffset(-offset - 16);

            }

        }

        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(

            int requestCode,
            String[] permissions,
            int[] grantResults

    ) {

        // 1000 is the request code used in onRequestPermissionClicked.
        if (requestCode == 1000) {

            // Only the first result is checked; a grant of that first permission is enough to
            // build the screen.
            if (permissions.length > 0
                    && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                permissionDialog = null;

                initializeScreen();

            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // Passes the field's first entry, WRITE_EXTERNAL_STORAGE, not the callback's own
                // array.
                handlePermissionDenied(this.permissions[0]);

            }

        }

    }

    @Override
    protected void onStart() {

        super.onStart();

        // A dialog held here means the user went to the app settings page from it; if permission
        // was granted there, the dialog is closed and the screen built now.
        if (hasStoragePermission() && permissionDialog != null) {

            permissionDialog.dismiss();

            permissionDialog = null;

            initializeScreen();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Releases the lifecycle manager again each time the screen returns to the front.
        AppLifecycleManager.getInstance().release();

        // Null until the first video list has arrived.
        if (videoAdapter != null)

            videoAdapter.refresh();

        // Reloads with the current bucket and sort on every resume; it does nothing until
        // viewModel exists.
        reloadVideos();

    }

    /* ---------------- Toolbar ---------------- */

    private void setupToolbar() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {

            // Clears the title so the toolbar shows only its own views.
            getSupportActionBar().setTitle("");

        }

    }

    /* ---------------- Actions ---------------- */

    public void onBucketButtonClick(View view) {

        toggleTopSheet(view);

    }

    /* ---------------- Activity Result ---------------- */

    @Override
    protected void onActivityResult(

            int requestCode,
            int resultCode,
            @Nullable Intent data

    ) {

        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code the settings button uses; the sort order is read again only
        // when settings returns RESULT_OK.
        if (requestCode == 1001 && resultCode == RESULT_OK) {

            // "Newest First" maps to "DESC"; any other stored value, including an empty one, maps
            // to "ASC".
            if (settingsStore.getSortOrder()
                    .equals("Newest First")) {

                sortOrder = "DESC";

            } else {

                sortOrder = "ASC";

            }

            reloadVideos();

        }

    }

    /* ---------------- Setup ---------------- */

    private void initializeScreen() {

        // Order matters: views must be bound before listeners and the top sheet use them, and the
        // view model must exist before it is observed.
        bindViews();

        initPreferences();

        setupListeners();

        setupTopSheet();

        createViewModel();

        observeViewModel();

        // The deferred step is posted only when the launching intent carries no selectedVideoId
        // extra.
        if (getIntent().getStringExtra("selectedVideoId") == null)

            postDeferredSetup();

    }

    private void setupListeners() {

        bucketFilterView.setOnClickListener(new BucketButtonClickListener(this));

        closeButton.setOnClickListener(new CloseButtonClickListener(this));

        // Settings opens for a result with code 1001 so that onActivityResult can re-apply the
        // sort order.
        settingsButton.setOnClickListener(

                new ClickListener() {

                    @Override
                    public void onSafeClick(View view) {

                        Intent intent = new Intent(

                                VideoPickerActivity.this,
                                SettingsActivity.class

                        );

                        VideoPickerActivity.this.startActivityForResult(intent, 1001);

                    }

                }

        );

        purchaseButton.setOnClickListener(

                new ClickListener() {

                    @Override
                    public void onSafeClick(View view) {

                        // Nothing happens until the application object has loaded its config.
                        if (((VideoCropApplication) VideoPickerActivity.this
                                .getApplicationContext()).getConfig() == null)

                            return;

                        SubscriptionPrompt.show(VideoPickerActivity.this, false);

                    }

                }

        );

    }

    /* ---------------- Data ---------------- */

    private void reloadVideos() {

        // viewModel is created in initializeScreen, so any load attempted before permission is
        // granted is skipped.
        if (viewModel == null)

            return;

        viewModel.loadVideos(selectedBucket, sortOrder);

    }

    /**
     * Public entry point for loaded videos; each call rebuilds the grid through updateVideoList
     * and setupVideoGrid.
     */
    public void onVideosLoaded(List<MediaFile> videos) {

        updateVideoList(videos);

    }

    private void updateVideoList(List<MediaFile> videos) {

        setupVideoGrid(videos);

    }

    /* ---------------- ViewModel ---------------- */

    private void createViewModel() {

        // Gets the view model scoped to this activity.
        viewModel = ViewModelProviders.of(this)
                .get(MediaViewModel.class);

    }

    private void observeViewModel() {

        viewModel.buckets.observe(this, new BucketsObserver(this));

        viewModel.videos.observe(this, new VideosObserver(this));

    }

    /* ---------------- UI Binding ---------------- */

    private void bindViews() {

        bucketFilterView = findViewById(R.id.allBtn);

        topSheet = findViewById(R.id.top_sheet);

        videoRecyclerView = findViewById(R.id.videoRecyclerView);

        bucketRecyclerView = findViewById(R.id.bucketRecyclerView);

        settingsButton = findViewById(R.id.settingsBtn);

        closeButton = findViewById(R.id.closeBtn);

        purchaseButton = findViewById(R.id.purchaseBtn);

    }

    private boolean hasStoragePermission() {

        // Only READ_EXTERNAL_STORAGE counts as permission here, even though both storage
        // permissions are requested.
        return ContextCompat.checkSelfPermission(

                this,
                Manifest.permission.READ_EXTERNAL_STORAGE

        ) == PackageManager.PERMISSION_GRANTED;

    }

    /* ---------------- Ads ---------------- */

    private void loadAd() {

        adView = findViewById(R.id.adView);

        // Keeps the AdView in a field so that onDestroy can detach its listener and destroy it.
        new AdLoader().load(this, adView);

    }

    /* ---------------- Top Sheet ---------------- */

    private void setupTopSheet() {

        topSheetBehavior = TopSheetBehavior.from(topSheet);

        topSheetBehavior.setCallback(

                new TopSheetBehavior.TopSheetCallback() {

                    @Override
                    public void onStateChanged(

                            @NonNull View bottomSheet,
                            int newState

                    ) {

                        // For expanded, state 3, nothing changes, because toggleTopSheet has
                        // already set the open look; every other state restores the collapsed look
                        // and applies any pending bucket.
                        switch (newState) {

                            // expanded
                            case 3:

                                break;

                            default:

                                settingsButton.setVisibility(View.VISIBLE);

                                closeButton.setVisibility(View.GONE);

                                // Resetting the tag to "0" lets the next click on the filter view
                                // expand the sheet again.
                                bucketFilterView.setTag("0");

                                bucketFilterView.setCompoundDrawablesWithIntrinsicBounds(

                                        R.drawable.ic_arrow_down,
                                        0,
                                        R.drawable.ic_arrow_down,
                                        0

                                );

                                // bucketSelectPending is cleared first, so further state changes
                                // after this one do not reload again.
                                if (!pendingBucket.equals("")
                                        && bucketSelectPending) {

                                    bucketSelectPending = false;

                                    // Choosing the localized "all" entry maps to the empty bucket,
                                    // which means no filter.
                                    if (pendingBucket.equals(getString(R.string.all))) {

                                        setSelectedBucket("");

                                        viewModel.loadVideos(

                                                "",
                                                sortOrder

                                        );

                                    } else {

                                        setSelectedBucket(pendingBucket);

                                        viewModel.loadVideos(

                                                pendingBucket,
                                                sortOrder

                                        );

                                    }

                                }

                                break;

                        }

                    }

                    @Override
                    public void onSlide(

                            @NonNull View bottomSheet,
                            float slideOffset,
                            @Nullable Boolean isOpening

                    ) {

                    }

                }

        );

    }

    /* ---------------- Video Grid ---------------- */

    private void setupVideoGrid(List<MediaFile> videos) {

        int selectedVideoIndex;

        if (videoAdapter != null) {

            // A rebuild keeps the highlighted item from the previous adapter.
            selectedVideoIndex = videoAdapter.getSelectedPosition();

            videoAdapter = null;

        } else {

            // On the first build the index comes from the selectedVideoId extra, parsed as an
            // integer, with -1 when it is absent; an extra that is not a number throws
            // NumberFormatException.
            selectedVideoIndex =

                    getIntent().getStringExtra("selectedVideoId") != null
                            ? Integer.parseInt(getIntent()
                            .getStringExtra("selectedVideoId"))
                            : -1;

        }

        GridLayoutManager layoutManager =

                new GridLayoutManager(this, 4);

        // Restores the first visible position and offset that onPause saved on the application
        // object, so every rebuild returns to the last scroll spot.
        layoutManager.scrollToPositionWithOffset(

                ((VideoCropApplication) getApplicationContext())
                        .getSavedPosition(),

                ((VideoCropApplication) getApplicationContext())
                        .getSavedOffset()

        );

        videoAdapter = new VideoAdapter(

                this,
                videos,
                selectedVideoIndex

        );

        // Both a new adapter and a new layout manager are set on every load.
        videoRecyclerView.setAdapter(videoAdapter);

        videoRecyclerView.setLayoutManager(layoutManager);

    }

    /* ---------------- Bucket List ---------------- */

    public static void setBucketList(

            VideoPickerActivity activity,
            List<BucketItem> buckets

    ) {

        // Static entry that forwards a loaded bucket list to the given activity's setupBuckets.
        activity.setupBuckets(buckets);

    }

    private void setupBuckets(List<BucketItem> buckets) {

        // The old adapter is dropped and a new one is built from the new list.
        if (bucketAdapter != null)

            bucketAdapter = null;

        LinearLayoutManager layoutManager =

                new LinearLayoutManager(this);

        bucketAdapter =

                new BucketAdapter(this, buckets);

        RecyclerDivider dividerItemDecoration =

                new RecyclerDivider(

                        this,
                        R.drawable.recycler_divider

                );

        bucketRecyclerView.addItemDecoration(dividerItemDecoration);

        bucketRecyclerView.hasFixedSize();

        bucketRecyclerView.setAdapter(bucketAdapter);

        bucketRecyclerView.setLayoutManager(layoutManager);

        bucketRecyclerView.setItemAnimator(

                new DefaultItemAnimator()

        );

        // LayoutHelper is applied to the bucket list after the adapter and layout manager are in
        // place.
        new LayoutHelper(this)

                .apply(bucketRecyclerView);

    }

    /* ---------------- UI Toggle ---------------- */

    public void setSelectedBucket(String bucket) {

        selectedBucket = bucket;

        // The empty string means all buckets and shows the "all" label; any other value is shown
        // as it is.
        if (selectedBucket.equals(""))

            bucketFilterView.setText(R.string.all);

        else

            bucketFilterView.setText(bucket);

    }

    /**
     * Collapses the sheet and records the bucket; the load happens later in the sheet callback,
     * not here.
     */
    public void deferBucketSelection(String bucket) {

        // Switches back to the collapsed window look before the sheet starts to close.
        applyFullscreenWindow();

        // collapsed
        topSheetBehavior.setState(4);

        pendingBucket = bucket;

        bucketSelectPending = true;

    }

    public void collapseTopSheet() {

        // collapsed
        topSheetBehavior.setState(4);

        // Unlike deferBucketSelection, no bucket is recorded, so closing the sheet this way does
        // not reload videos.
        applyFullscreenWindow();

    }

    public void expandTopSheet() {

        // expanded
        topSheetBehavior.setState(3);

    }

    private void toggleTopSheet(View view) {

        // Tag "0" means the sheet is collapsed, so this click opens it; any other tag closes it.
        if (view.getTag().equals("0")) {

            expandTopSheet();

            // While the sheet is open, the close button takes the settings button's place, which
            // onBackPressed relies on.
            settingsButton.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);

            bucketFilterView.setTag("1");

            bucketFilterView.setCompoundDrawablesWithIntrinsicBounds(

                    R.drawable.ic_arrow_up,
                    0,
                    R.drawable.ic_arrow_up,
                    0

            );

            // The open sheet uses the white navigation bar look.
            applyDefaultWindow();

        } else {

            collapseTopSheet();

        }

    }

    /* ---------------- Handlers ---------------- */

    public void handleCloseSheetClick(View view) {

        // The public handle methods give code outside this class a way to reach these private
        // handlers.
        onCloseSheetClick(view);

    }

    public void handleOpenSettingsClick(

            PermissionHelper dialog,
            View view

    ) {

        onOpenSettingsClicked(dialog, view);

    }

    public void handleRequestPermissionClick(

            PermissionHelper dialog,
            View view

    ) {

        onRequestPermissionClicked(dialog, view);

    }

    public void handleRationaleConfirmed(

            PermissionHelper dialog,
            View view

    ) {

        onRationaleConfirmed(dialog, view);

    }

    private void onCloseSheetClick(View view) {

        collapseTopSheet();

    }

    private void onRequestPermissionClicked(

            PermissionHelper permissionDialog,
            View view

    ) {

        // Dismisses the dialog before the system request appears; its result returns to
        // onRequestPermissionsResult with code 1000.
        permissionDialog.getDialog().dismiss();

        ActivityCompat.requestPermissions(

                this,
                permissions,
                1000

        );

    }

    private void onOpenSettingsClicked(

            PermissionHelper permissionDialog,
            View view

    ) {

        // The dialog is kept open and stored so that onStart can close it once the user returns
        // with permission granted.
        this.permissionDialog =

                permissionDialog.getDialog();

        openAppSettings();

    }

    private void onRationaleConfirmed(

            PermissionHelper permissionDialog,
            View view

    ) {

        // The dialog is dismissed and then stored, and showPermissionRationale shows a new one if
        // permission is still missing.
        permissionDialog.getDialog().dismiss();

        this.permissionDialog =

                permissionDialog.getDialog();

        showPermissionRationale();

    }

    /* ---------------- Prompt ---------------- */

    public void showSubscriptionPrompt() {

        showSubscriptionPromptIfNeeded();

    }

    private void showSubscriptionPromptIfNeeded() {

        try {

            // Any null link in this getter chain, or a flag that is not a number, throws, and the
            // catch below ends the method without showing the prompt.
            if (((VideoCropApplication) getApplication())

                    .getConfig()

                    .getData()

                    .getPurchaseInfo()

                    .getShowSubscriptionInFirstLaunch() != null) {

                int flag =

                        Integer.parseInt(

                                ((VideoCropApplication) getApplication())

                                        .getConfig()

                                        .getData()

                                        .getPurchaseInfo()

                                        .getShowSubscriptionInFirstLaunch()

                        );

                boolean isSubscribed =

                        ((VideoCropApplication) getApplication())

                                .isSubscribed();

                // The prompt appears only when the flag is exactly 1 and the user is not
                // subscribed; "1" with no subscription shows it with true, and "0" shows nothing.
                if (flag == 1 && !isSubscribed)

                    SubscriptionPrompt.show(this, true);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /* ---------------- Permissions ---------------- */

    private void showPermissionRationale() {

        // Checks permission again, so no dialog appears if it was granted in the meantime.
        if (ContextCompat.checkSelfPermission(

                this,
                Manifest.permission.READ_EXTERNAL_STORAGE

        ) != PackageManager.PERMISSION_GRANTED) {

            PermissionHelper permissionDialog =

                    new PermissionHelper();

            // Only one callback is passed; the second argument is null here, unlike in
            // handlePermissionDenied.
            permissionDialog.request(

                    VideoPickerActivity.this,

                    new PermissionRationaleCallback(

                            this,
                            permissionDialog

                    ),

                    null

            );

        }

    }

    private void checkPermissionAndLoad() {

        if (!hasStoragePermission())

            showPermissionRationale();

        else

            initializeScreen();

    }

    private void handlePermissionDenied(String permission) {

        // Below Android M, permissions cannot be requested at runtime, so the app settings page is
        // opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // After a denial, a false result means the system will not show its own prompt again,
            // so a dialog offering both denied and granted actions is shown instead.
            if (!shouldShowRequestPermissionRationale(permission)) {

                PermissionHelper permissionDialog =

                        new PermissionHelper();

                permissionDialog.request(

                        VideoPickerActivity.this,

                        new PermissionDeniedCallback(

                                this,
                                permissionDialog

                        ),

                        new PermissionGrantedCallback(

                                this,
                                permissionDialog

                        )

                );

            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)

                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {

                showPermissionRationale();

            }

        } else {

            openAppSettings();

        }

    }

    private void postDeferredSetup() {

        // Posting to the main looper runs the runnable after the current message finishes, so it
        // runs after onCreate or the permission callback that triggered it has returned.
        new Handler(Looper.getMainLooper())

                .post(new DeferredSelectionRunnable(this));

    }

    private void openAppSettings() {

        Intent settingsIntent =

                new Intent(

                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS

                );

        // Builds a package URI from this app's package name, which makes the intent open this
        // app's own details page.
        Uri uri =

                Uri.fromParts(

                        "package",
                        getPackageName(),
                        null

                );

        settingsIntent.setData(uri);

        startActivity(settingsIntent);

    }

    /* ---------------- Preferences ---------------- */

    private void initPreferences() {

        // Fills any empty stored setting with the first entry of its resource array, so later
        // reads get a real value.
        if (settingsStore.getSortOrder()
                .equals(""))

            settingsStore.setGalleryOption(

                    getResources()

                            .getStringArray(R.array.view_gallery_options)[0]

            );

        if (settingsStore.getQuality()
                .equals(""))

            settingsStore.setQuality(

                    getResources()

                            .getStringArray(R.array.video_quality_options)[0]

            );

        // Converts the stored label into the "DESC" or "ASC" value that loadVideos receives.
        if (settingsStore.getSortOrder()
                .equals("Newest First"))

            sortOrder = "DESC";

        else

            sortOrder = "ASC";

    }

    /* ---------------- Update ---------------- */

    private void initUpdateManager() {

        // Gets the update manager for this activity, then sets its mode before starting it.
        updateManager =

                UpdateManager.getInstance(this);

        updateManager.setMode(1);

        updateManager.start();

    }

    /* ---------------- Back ---------------- */

    @Override
    public void onBackPressed() {

        // A visible close button means the top sheet is open, so Back closes the sheet through the
        // button's listener instead of leaving the screen.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {

            closeButton.performClick();

        } else {

            super.onBackPressed();

        }

    }

    /* ---------------- UI Mode ---------------- */

    private void applyFullscreenWindow() {

        // setSystemUiVisibility replaces the whole flag set, so this also clears the light
        // navigation bar flag that applyDefaultWindow sets.
        getWindow()

                .getDecorView()

                .setSystemUiVisibility(

                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                );

        getWindow()

                .setNavigationBarColor(

                        ContextCompat.getColor(

                                this,
                                R.color.backgroundColor

                        )

                );

        getWindow().clearFlags(

                WindowManager.LayoutParams

                        .FLAG_TRANSLUCENT_STATUS

        );

        // This flag is what lets the window paint the navigation bar in the color set above.
        getWindow().addFlags(

                WindowManager.LayoutParams

                        .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS

        );

    }

    private void applyDefaultWindow() {

        // Light navigation bar icons suit the white bar set next, which is used while the sheet is
        // open.
        getWindow()

                .getDecorView()

                .setSystemUiVisibility(

                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

                );

        getWindow()

                .setNavigationBarColor(

                        ContextCompat.getColor(

                                this,
                                android.R.color.white

                        )

                );

        getWindow().clearFlags(

                WindowManager.LayoutParams

                        .FLAG_TRANSLUCENT_STATUS

        );

        // Needed, as in applyFullscreenWindow, for the white bar color to be drawn.
        getWindow().addFlags(

                WindowManager.LayoutParams

                        .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS

        );

    }

}
