/*
 * Loads an album list from a server, shows it in a two-column grid, and returns the caller's
 * choice through an activity result. onCreate sets up the window, views and listeners, then
 * loadSongs shows a loading dialog and starts a ServerClient request. On success the JSON is
 * parsed into a SongListRootModel and drawn by showAlbums. On failure an error appears after a
 * one-second delay. Tapping an album opens AlbumSongsDialog, held only through a weak reference
 * that back press and onDestroy consult. A connectivity monitor runs between onStart and onStop
 * and reloads the list when the network comes back after a loss.
 */
package com.galdafen.musicgallery.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.list.AlbumAdapter;
import app.albumdialog.AlbumSongsDialog;

import com.galdafen.musicgallery.models.SongListRootModel;

import resources.R;

import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import app.media5.ConnectivityChecker;
import app.util.ToastUtils;
import utils.ServerClient;
import utils.ServerRequest;

public class MusicGalleryActivity extends AppCompatActivity {

    private ImageView backButton;

    private RecyclerView albumGrid;

    private ServerRequest serverRequest;

    private ConnectivityChecker networkMonitor;
    private TextView emptyMessage;
    private EditText searchField;
    private ImageView clearSearchButton;
    /**
     * Last known network state. It starts true, so a first "connected" report from the monitor
     * does not repeat the load already made in onCreate.
     */
    public boolean connected = true ;
    /**
     * Raw weak reference to the open songs dialog, so the activity does not keep the fragment
     * alive by itself; every use checks get() for null before casting.
     */
    private WeakReference songListDialog;

    private Dialog loadingDialog;
    /**
     * elapsedRealtime of the last accepted album tap; openAlbum drops taps that come less than
     * 1000 ms after it.
     */
    private long lastClickTime = 0L;

    @Override
    public void finish() {
        super.finish();
        // Applies the custom transition on every finish, including the ones reached from the back
        // button and from returnSelection.
        overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden, so the success path,
     * the error path and showLoadingDialog can all call it freely.
     */
    private void dismissLoadingDialog() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    private void findViews() {
        this.backButton = findViewById(R.id.ivBack);
        this.albumGrid = findViewById(R.id.album_grid);
        this.searchField = findViewById(R.id.edSearch);
        this.clearSearchButton = findViewById(R.id.ivClearSearch);
        this.emptyMessage = findViewById(R.id.emptyContent);
    }

    /**
     * Must run after findViews, since every line dereferences a view field that findViews fills.
     */
    private void setListeners() {
        this.backButton.setOnClickListener(this::onBackButtonClick);
        this.searchField.addTextChangedListener(this.searchWatcher);
        this.clearSearchButton.setOnClickListener(new ClearSearchListener(this));
        this.searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
    }

    /**
     * Rebuilds the grid from scratch on each load: it sets a new layout manager and adapter,
     * replacing any earlier ones. The empty message shows only when the album list has size 0.
     */
    private void showAlbums(final SongListRootModel albumsResponse) {
        if (albumsResponse.getAlbums().size() == 0) this.emptyMessage.setVisibility(TextView.VISIBLE);
        else this.emptyMessage.setVisibility(TextView.INVISIBLE);

        // Thumbnail URL i belongs to album i. For example, base "B/", album path "albums/" and
        // thumb "a.jpg" give "B/albums/a.jpg".
        ArrayList<String> thumbUrls = new ArrayList<>();
        for (int i = 0; i < albumsResponse.getAlbums().size(); i++) {
            thumbUrls.add(albumsResponse.getAssetBaseUrl() + albumsResponse.getAlbumPath() + albumsResponse.getAlbums().get(i).getAlbumThumb());
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        this.albumGrid.setLayoutManager(layoutManager);
        this.albumGrid.setHasFixedSize(true);
        this.albumGrid.setNestedScrollingEnabled(false);

        AlbumAdapter adapter = new AlbumAdapter(this, albumsResponse.getAlbums(), thumbUrls);
        this.albumGrid.setAdapter(adapter);
        // The loading dialog is removed only after the adapter is attached, so it covers the whole
        // parse-and-bind step.
        this.dismissLoadingDialog();

        // The lambda captures this same response, so the tapped position indexes the same albums
        // list the adapter shows.
        adapter.setListener(position -> {
            this.openAlbum(albumsResponse ,position);
        });

    }

    /**
     * Any earlier dialog is dismissed first, so a reload after reconnecting does not stack
     * dialogs. The dialog is built each time but shown only when the lifecycle is at least
     * STARTED; otherwise it exists but stays hidden.
     */
    private void showLoadingDialog() {
        this.dismissLoadingDialog();
        this.loadingDialog = new Dialog(MusicGalleryActivity.this, R.style.LoadingDialogStyle);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ColorDrawable(0) is fully transparent, so only the dialog_loading layout is visible.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(this.loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        this.loadingDialog.setContentView(R.layout.dialog_loading);
        TextView message = this.loadingDialog.findViewById(R.id.tvLoadingMessage);
        message.setText("Connecting with server...");
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            if(!this.loadingDialog.isShowing())this.loadingDialog.show();
    }

    private void createServerRequest() {
        this.serverRequest = new ServerRequest(this);
    }

    /**
     * Also ends with RESULT_OK, so a caller tells a plain back apart from a song choice by the
     * "status" extra, which returnSelection does not set.
     */
    private void onBackButtonClick(View view) {
        Intent data = new Intent();
        data.putExtra("status", "back");
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    private void openAlbum(SongListRootModel response, int position) {
        // Ignore repeated taps within one second
        if(SystemClock.elapsedRealtime() - this.lastClickTime < 1000) { return;}
        this.lastClickTime = SystemClock.elapsedRealtime();
        Bundle b = new Bundle();
        // Albums parcels only its song list and name, so the dialog receives an album with just
        // those two fields set.
        b.putParcelable("album_music", response.getAlbums().get(position));
        b.putString("ASSET_URL", response.getAssetBaseUrl());
        b.putString("SONGS_THUMB", response.getSongThumbPath());
        b.putString("SONGS_PATH", response.getSongPath());
        this.songListDialog = new WeakReference(AlbumSongsDialog.newInstance(b));
        // Guards the short gap in which the referent of a fresh weak reference could already have
        // been collected.
        if ((this.songListDialog).get() != null) {
            ((AlbumSongsDialog) (this.songListDialog).get()).setStyle( DialogFragment.STYLE_NORMAL, R.style.AlbumDialogStyle);
            ((AlbumSongsDialog) (this.songListDialog).get()).setCancelable(true);
            ((AlbumSongsDialog) (this.songListDialog).get()).show(getSupportFragmentManager() ,"music_list");
        }
    }


    @Override
    public void onBackPressed() {
        // A visible songs dialog consumes the first back press. Otherwise the press goes through
        // the back button, so the caller gets the same "back" result either way.
        if (this.songListDialog != null && this.songListDialog.get() != null && ((AlbumSongsDialog) this.songListDialog.get()).isVisible()) {
            ((AlbumSongsDialog) this.songListDialog.get()).dismiss();
        } else {
            this.backButton.performClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be inflated before findViews, the views must exist
        // before setListeners, and networkMonitor must be created here because onStart uses it
        // right after.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_gallery);
        configureWindow();
        findViews();
        createServerRequest();
        setListeners();
        loadSongs(this);
        this.networkMonitor = new ConnectivityChecker();
    }

    @Override
    public void onDestroy() {
        // Any exception while tearing down the dialog is printed and swallowed, so super.onDestroy
        // still runs.
        try {
            if (this.songListDialog != null && this.songListDialog.get() != null) {
                ((AlbumSongsDialog) this.songListDialog.get()).dismiss();
                ((AlbumSongsDialog) this.songListDialog.get()).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume; the new listener replaces the previous one on the decor
        // view.
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onUiVisibilityChanged);
    }

    private void onUiVisibilityChanged(int uiState) {
        // Forces the root layout to redraw whenever the system bars change visibility.
        ConstraintLayout container = findViewById(R.id.rootLayout);
        container.invalidate();
    }

    @Override
    public void onStart() {
        // Paired with stop() in onStop, so connectivity reports arrive only while the activity is
        // started.
        this.networkMonitor.start(this::onConnectionChanged);
        super.onStart();
    }

    /**
     * Acts only on transitions. A connected → lost report just records false; a lost → connected
     * report records true and reloads. Repeated reports of the same state do nothing.
     */
    private void onConnectionChanged(boolean isConnected) {
        if(connected && !isConnected) {
            connected = false;
        } else if (!connected && isConnected){
            connected = true;
            loadSongs(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.networkMonitor.stop();
    }

    private void parseResponse(ServerRequest serverRequest) {
        SongListRootModel response = new Gson().fromJson(serverRequest.getResponse(), SongListRootModel.class);
        showAlbums(response);
    }

    /**
     * Leaves the empty message showing and picks the toast by the network state at the moment the
     * error is shown, not when the request failed.
     */
    private void showLoadError() {
        this.dismissLoadingDialog();
        emptyMessage.setVisibility(TextView.VISIBLE);
        if (!ConnectivityChecker.isNetworkAvailable(this)) {
            ToastUtils.show(this, "No Internet Connection");
        } else {
            ToastUtils.show(this, "Server Connection Failed");
        }
    }

    private void scheduleLoadError() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the error shows 1000 ms later.
        new Handler().postDelayed(this::showLoadError, 1000);
    }

    /**
     * parseResponse reads its result from the ServerRequest built here, not from the serverRequest
     * field.
     */
    private void loadSongs(Context context) {
        showLoadingDialog();
        ServerRequest serverRequest = new ServerRequest(context);
        ServerClient.request(context, () -> parseResponse(serverRequest), this::scheduleLoadError);
    }


    /**
     * Initialized when the activity is constructed, before onCreate; the watcher holds only the
     * activity and reaches the views through the static accessors when text changes.
     */
    private final TextWatcher searchWatcher = new SearchTextWatcher(this);

    // Accessors used by the search listener classes
    static ImageView getClearSearchButton(MusicGalleryActivity activity) {
        return activity.clearSearchButton;
    }

    static EditText getSearchField(MusicGalleryActivity activity) {
        return activity.searchField;
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for the
     * status and navigation bar colors to take effect.
     */
    private void configureWindow() {

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarColor));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColor));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void returnSelection(String audioPath, String albumName, String songName) {
        Intent data = new Intent();
        data.putExtra("audio_path", Uri.fromFile(new File(audioPath)).toString());
        data.putExtra("album_name", albumName);
        data.putExtra("song_name", songName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
