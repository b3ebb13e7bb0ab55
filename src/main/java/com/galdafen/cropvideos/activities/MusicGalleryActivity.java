/*
 * Shows a music gallery screen with three song-category lists built from crop data that the view
 * model loads. The first list is a horizontal snapping carousel that advances on its own every
 * three seconds. The second is a two-column grid of fixed labels, and the third is a three-column
 * grid of categories. Tapping a carousel or bottom category opens a MusicDialogFragment with that
 * category's Contents, and the last bottom tile merges its songs with the previous tile's. A
 * status from the view model ends the activity with a "status" extra, and so does the back button,
 * with "back"; the open dialog is tracked so that back, finishing and destruction can dismiss it.
 */
package com.galdafen.cropvideos.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.adapters.BottomCategoryAdapter;
import com.galdafen.cropvideos.adapters.StringCategoryAdapter;
import com.galdafen.cropvideos.adapters.TopCategoryAdapter;
import com.galdafen.cropvideos.fragments.MusicDialogFragment;
import com.galdafen.cropvideos.viewmodels.VideoCropViewModel;
import com.galdafen.cropvideos.pojo.Contents;
import com.galdafen.cropvideos.pojo.Songs;
import com.galdafen.cropvideos.pojo.VideoCropData;
import com.galdafen.cropvideos.utils.ActivityHelper;
import com.galdafen.cropvideos.utils.CustomLinearLayoutManager;
import com.galdafen.cropvideos.utils.LayoutHelper;
import com.galdafen.cropvideos.utils.PlayerController;
import com.galdafen.cropvideos.utils.SessionManager;
import com.galdafen.cropvideos.utils.SubscriptionPrompt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MusicGalleryActivity extends AppCompatActivity {
    public static int requestCode = 123;

    private ScrollView scrollView;
    private ConstraintLayout titleBar;
    private ImageButton backButton;
    private View divider;
    private TextView titleText;
    private RecyclerView topCategoryRecycler, middleCategoryRecycler, bottomCategoryRecycler;

    private VideoCropViewModel viewModel;

    /**
     * Counts auto-scroll ticks; the carousel runnable reposts itself while this count is below
     * Integer.MAX_VALUE.
     */
    private int scrollCount;
    private Handler handler;
    private Runnable autoScrollRunnable;
    private PlayerController playerController;
    /**
     * Holds only the most recently shown song dialog, because each show method replaces it; back
     * presses, finishWithStatus and onDestroy act on that one dialog.
     */
    private WeakReference<MusicDialogFragment> dialogRef;
    /**
     * Assigned when the first crop data arrives; the three category setup methods dereference it,
     * so they are called only from that observer.
     */
    private VideoCropData cropData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without session video data, this hands off to MainActivity with the video picker turned
        // on; openMainActivity also finishes this activity.
        if (SessionManager.getInstance().getVideoData() == null) openMainActivity(new ActivityHelper(MusicGalleryActivity.this).getVideoUri());
        setContentView(R.layout.activity_music_gallery);
        configureWindow();
        bindViews();
        setupBackButton();
        // Runs after bindViews because the layout helper receives the bound scroll view, title
        // bar, divider and title text.
        applyLayoutInsets();
        // Must come before observeData, because it creates the viewModel that observeData reads.
        loadVideoData();
        observeData();
        // Created here so that onStart, which runs after onCreate, can register with it.
        playerController = new PlayerController();
    }

    private void loadVideoData() {
        viewModel = ViewModelProviders.of(MusicGalleryActivity.this).get(VideoCropViewModel.class);
        // The view model builds the crop data from the music data that ActivityHelper supplies.
        MutableLiveData<VideoCropData> liveData = viewModel.loadVideoCropData(new ActivityHelper(this).getMusicData());
        liveData.observe(MusicGalleryActivity.this, new Observer<VideoCropData>() {
            @Override
            public void onChanged(VideoCropData videoCropData) {
                cropData = videoCropData;
                setupTopCategory();
                setupMiddleCategory();
                setupBottomCategory();
                // The observer removes itself after the first value, so the lists and the
                // auto-scroll handler are set up only once even if the LiveData emits again.
                liveData.removeObserver(this);
            }
        });
    }

    private void setupBottomCategory() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        bottomCategoryRecycler.setLayoutManager(new CustomLinearLayoutManager(MusicGalleryActivity.this));
        // Three columns; this grid replaces the CustomLinearLayoutManager set on the line before.
        bottomCategoryRecycler.setLayoutManager(gridLayoutManager);
        bottomCategoryRecycler.setHasFixedSize(true);
        bottomCategoryRecycler.setNestedScrollingEnabled(false);
        // The adapter gets the bottom category's Contents list, and the click position indexes
        // that same list.
        BottomCategoryAdapter adapter = new BottomCategoryAdapter(this, cropData.getData().getSongfeatures().getBottom_cat().getContents());
        bottomCategoryRecycler.setAdapter(adapter);
        adapter.setListener(new BottomCategoryAdapter.BottomCategoryInterface() {
            @Override
            public void showSongs(int position) {
                // The last tile goes to the merged view (in a 6-item list, position 5 gives 5 + 1
                // == 6); every other tile shows its own contents.
                if (position + 1 == cropData.getData().getSongfeatures().getBottom_cat().getContents().size()) {
                    showMergedSongs(position);
                } else {
                    showBottomSongs(position);
                }
            }

        });
    }

    private void setupMiddleCategory() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        middleCategoryRecycler.setLayoutManager(new CustomLinearLayoutManager(MusicGalleryActivity.this));
        middleCategoryRecycler.setLayoutManager(gridLayoutManager);
        middleCategoryRecycler.setHasFixedSize(true);
        middleCategoryRecycler.setNestedScrollingEnabled(false);
        // These four labels are fixed here rather than taken from crop data, and a tap only shows
        // the label as a toast.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("trending");
        arrayList.add("featured");
        arrayList.add("popular");
        arrayList.add("best new");
        StringCategoryAdapter adapter = new StringCategoryAdapter(this, arrayList);
        middleCategoryRecycler.setAdapter(adapter);
        adapter.setListener(new StringCategoryAdapter.StringCategoryInterface() {
            @Override
            public void clicked(String categoryName) {
                showMessage(categoryName);
            }
        });
    }

    private void setupTopCategory() {
        // Horizontal and not reversed; with the PagerSnapHelper below, each fling settles on a
        // single item.
        final CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(
                MusicGalleryActivity.this, LinearLayoutManager.HORIZONTAL, false);
        final SnapHelper snapHelper = new PagerSnapHelper();
        topCategoryRecycler.setLayoutManager(new CustomLinearLayoutManager(MusicGalleryActivity.this));
        topCategoryRecycler.setLayoutManager(linearLayoutManager);
        snapHelper.attachToRecyclerView(topCategoryRecycler);
        topCategoryRecycler.setHasFixedSize(true);

        TopCategoryAdapter topCategoryAdapter = new TopCategoryAdapter(MusicGalleryActivity.this, cropData.getData().getSongfeatures().getTop_cat().getContents());
        topCategoryRecycler.setAdapter(topCategoryAdapter);
        // Start in the middle so the carousel can be scrolled in both directions
        if (topCategoryRecycler.getLayoutManager() != null) {
            // Integer.MAX_VALUE / 2 is 1073741823, the same position that centerTopSnap looks up
            // afterward.
            topCategoryRecycler.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2);
        }
        // Posted so that centering runs after a layout pass, when the view at the middle position
        // can be found.
        topCategoryRecycler.post(new Runnable() {
            @Override
            public void run() {
                centerTopSnap(linearLayoutManager, snapHelper);
            }
        });

        topCategoryAdapter.setListener(new TopCategoryAdapter.TopCategoryInteraface() {
            @Override
            public void showSongs(int position) {
                showTopSongs(position);

            }
        });
        // Created only once the data arrives, which is why onDestroy checks it for null before
        // removing callbacks.
        handler = new Handler();
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick moves two positions past the first visible item, for example from
                // 1073741823 to 1073741825, and then reposts itself three seconds later.
                int position = ((CustomLinearLayoutManager) topCategoryRecycler.getLayoutManager()).findFirstVisibleItemPosition();
                topCategoryRecycler.getLayoutManager().smoothScrollToPosition(topCategoryRecycler, null, position + 2);
                if (scrollCount++ < Integer.MAX_VALUE) {
                    handler.postDelayed(this, 3 * 1000);
                }
            }
        };
        handler.postDelayed(autoScrollRunnable, 3 * 1000);
    }

    /**
     * Scrolls the carousel by the snap helper's remaining offset so that the middle item lines up.
     * It returns early if that view is not laid out yet or is already snapped.
     */
    private void centerTopSnap(final CustomLinearLayoutManager linearLayoutManager, final SnapHelper snapHelper) {
        int center = Integer.MAX_VALUE / 2;
        View childAt1 = linearLayoutManager.findViewByPosition(center);
        if (childAt1 == null) {
            return;
        }
        int[] distToSnap = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, childAt1);
        if (distToSnap == null || (distToSnap[0] == 0 && distToSnap[1] == 0)) {
            return;
        }

        topCategoryRecycler.scrollBy(distToSnap[0], distToSnap[1]);
    }

    private void showTopSongs(int position) {
        Bundle bundle = new Bundle();
        // The chosen category's Contents goes under the "contents" key, which the dialog receives
        // through newInstance, and the dialog is shown with the tag "music_list".
        bundle.putParcelable("contents", cropData.getData().getSongfeatures().getTop_cat().getContents().get(position));
        dialogRef = new WeakReference<>(MusicDialogFragment.newInstance(bundle));
        if (dialogRef.get() != null) {
            dialogRef.get().setStyle(DialogFragment.STYLE_NORMAL, R.style.MusicEditDialogTheme);
            dialogRef.get().setCancelable(true);
            dialogRef.get().show(getSupportFragmentManager(), "music_list");
        }
    }

    private void showBottomSongs(int position) {
        Bundle bundle = new Bundle();
        // Same as showTopSongs, except the Contents comes from the bottom category list.
        bundle.putParcelable("contents", cropData.getData().getSongfeatures().getBottom_cat().getContents().get(position));
        dialogRef = new WeakReference<>(MusicDialogFragment.newInstance(bundle));
        if (dialogRef.get() != null) {
            dialogRef.get().setStyle(DialogFragment.STYLE_NORMAL, R.style.MusicEditDialogTheme);
            dialogRef.get().setCancelable(true);
            dialogRef.get().show(getSupportFragmentManager(), "music_list");
        }
    }

    /**
     * Builds a new Contents with an empty name, holding the tapped tile's songs followed by the
     * previous tile's songs. For example, position 4 gives tiles 4 then 3, while position 0 gives
     * only tile 0's songs.
     */
    private void showMergedSongs(int position) {
        ArrayList<Songs> arrayList = new ArrayList<>();
        int pos = position;

        arrayList.addAll(cropData.getData().getSongfeatures().getBottom_cat().getContents().get(pos).getSongs());
        if (pos > 0) {
            arrayList.addAll(cropData.getData().getSongfeatures().getBottom_cat().getContents().get(pos - 1).getSongs());
        }
        Contents contents = new Contents();
        contents.setSongs(arrayList);
        contents.setName("");

        Bundle bundle = new Bundle();
        bundle.putParcelable("contents", contents);
        dialogRef = new WeakReference<>(MusicDialogFragment.newInstance(bundle));
        if (dialogRef.get() != null) {
            dialogRef.get().setStyle(DialogFragment.STYLE_NORMAL, R.style.MusicEditDialogTheme);
            dialogRef.get().setCancelable(true);
            dialogRef.get().show(getSupportFragmentManager(), "music_list");
        }
    }

    private void observeData() {
        // Any status string from the view model finishes the activity and carries that string back
        // to the caller.
        viewModel.getStatus().observe(MusicGalleryActivity.this, new Observer<String>() {
            @Override
            public void onChanged(String status) {
                finishWithStatus(status);
            }
        });
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        titleBar = findViewById(R.id.titleBar);
        backButton = findViewById(R.id.backBtn);
        divider = findViewById(R.id.divider);
        titleText = findViewById(R.id.titleText);
        topCategoryRecycler = findViewById(R.id.categoryTopRecyclerView);
        middleCategoryRecycler = findViewById(R.id.categoryMiddleRecyclerView);
        bottomCategoryRecycler = findViewById(R.id.categoryBottomRecyclerView);
    }

    private void applyLayoutInsets() {
        LayoutHelper layoutHelper = new LayoutHelper(MusicGalleryActivity.this);
        layoutHelper.bindTitleBar(scrollView, titleBar, divider, titleText);
        layoutHelper.applyScrollPadding(scrollView);
    }

    private void setupBackButton() {
        backButton.setOnClickListener(this::onBackClicked);
    }

    private void configureWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.white));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Returns RESULT_OK with status "back", the same result shape that finishWithStatus produces.
     */
    private void onBackClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("status", "back");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Dismisses the tracked dialog first so it does not outlive the activity, then returns the
     * given status as RESULT_OK.
     */
    public void finishWithStatus(String status) {
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
            dialogRef.get().onDestroy();
        }
        Intent intent = new Intent();
        intent.putExtra("status", status);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Mirrors the last flag that PlayerController reported through onFlagChanged, which is
     * registered in onStart.
     */
    public boolean enabled = true;

    /**
     * Flips enabled only when the reported flag differs from it, so repeated equal values change
     * nothing.
     */
    private void onFlagChanged(boolean flagOn) {
        if (enabled && !flagOn) {
            enabled = false;
        } else if (!enabled && flagOn) {
            enabled = true;
        }
    }

    private void showMessage(String msg) {
        new ActivityHelper(this).showToast(msg);
    }

    private void invalidateRootView(int position) {
        ((CoordinatorLayout) findViewById(R.id.cl_root)).invalidate();
    }

    @Override
    public void onBackPressed() {
        // A visible dialog consumes the back press. Otherwise the back button's handler sets the
        // "back" result and finishes.
        if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isVisible()) {
            dialogRef.get().dismiss();
        } else {
            backButton.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        // The try block keeps an exception during dialog cleanup from skipping super.onDestroy().
        try {
            if (dialogRef != null && dialogRef.get() != null) {
                dialogRef.get().dismiss();
                dialogRef.get().onDestroy();
            }
            if (handler != null) {
                // Stops the self-reposting auto-scroll runnable, which would otherwise keep
                // scrolling the RecyclerView after destruction.
                handler.removeCallbacks(autoScrollRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // After any activity returns here, SubscriptionPrompt decides whether this screen must be
        // rebuilt.
        if (SubscriptionPrompt.shouldRecreate(this, false)) {
            recreate();
        }
    }

    private void openMainActivity(Uri uri) {
        Intent intent = new Intent(MusicGalleryActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes MainActivity the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("path", uri.toString());
        intent.putExtra("video_picker_on", "1");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume; each call replaces the previous listener on the decor view.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                invalidateRootView(i);
            }
        });
    }

    @Override
    protected void onStart() {
        // Paired with unregister in onStop, so onFlagChanged receives flags only while the
        // activity is started.
        playerController.register(this::onFlagChanged);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playerController.unregister();
    }
}
