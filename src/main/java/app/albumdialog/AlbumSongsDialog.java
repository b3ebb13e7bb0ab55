/*
 * Shows the songs of one album in a full-screen, non-modal dialog and passes a chosen song back to
 * the host activity. newInstance copies the album and three folder strings from a bundle into
 * static fields, which every instance then reads. onViewCreated binds the views, sets the title
 * and builds the SongAdapter. It also creates the monitor that onStart starts and onStop stops.
 * Monitor callbacks update isPlaying, and onPause and onResume switch the adapter's ready flag.
 */
package app.albumdialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.activities.MusicGalleryActivity;
import com.galdafen.musicgallery.models.Albums;

import com.galdafen.musicgallery.R.id;
import com.galdafen.musicgallery.R.layout;

import app.gallery.list.SongAdapter;

import app.media5.ConnectivityChecker;

import java.util.Locale;

public class AlbumSongsDialog extends DialogFragment {
    /**
     * Static, so these belong to the class rather than one dialog: each newInstance call
     * overwrites them for all live instances.
     */
    private static Albums album;
    private static String assetUrl, songsThumb, songsPath;


    private SongAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private ImageButton closeButton;
    public boolean isPlaying = true;
    private ConnectivityChecker playbackMonitor;
    private TextView emptyView;

    private void bindViews() {
        if (getView() != null) {
            recyclerView = getView().findViewById(id.songsList);
        }
        titleView = getView().findViewById(id.albumTitle);
        closeButton = getView().findViewById(id.closeButton);
        emptyView = getView().findViewById(id.emptyMessage);
        if (album != null && album.getAlbumSongs() != null && album.getAlbumSongs().size() == 0)
            emptyView.setVisibility(View.VISIBLE);

    }

    public static AlbumSongsDialog newInstance(Bundle bundle) {
        // Returns null instead of a fragment when the bundle has no album parcel, so callers must
        // check before showing it.
        if (bundle.getParcelable("album_music") == null)
            return null;

        album = bundle.getParcelable("album_music");
        assetUrl = bundle.getString("ASSET_URL");
        songsThumb = bundle.getString("SONGS_THUMB");
        songsPath = bundle.getString("SONGS_PATH");

        AlbumSongsDialog fragment = new AlbumSongsDialog();
        return fragment;
    }

    private void setupListeners() {
        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new SongAdapter(getContext(), album, this);
        adapter.setFolders(assetUrl, songsThumb, songsPath);
        recyclerView.setAdapter(adapter);
    }

    private void setupTitle() {
        if (album != null) {
            titleView.setText(album.getAlbumName().toUpperCase(Locale.ROOT));
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Only transitions count. When isPlaying is true, a false report clears it without redrawing.
     * When it is false, a true report sets it and calls notifyDataSetChanged so every row rebinds.
     * Repeating the current value does nothing.
     */
    private void onPlayingChanged(boolean isPlaying) {
        if (this.isPlaying == true && isPlaying == false)
            this.isPlaying = false;
        else if (this.isPlaying == false && isPlaying == true) {
            this.isPlaying = true;

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layout.album_songs_dialog, container, false);
    }

    @Override
    public void onPause() {
        // The adapter is marked not ready and autoPlay runs before the framework pause; onResume
        // sets ready back to true.
        adapter.setReady(false);
        adapter.autoPlay();
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();
        adapter.setReady(true);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public void onStart() {
        // The monitor exists only after onViewCreated, which runs before onStart in the fragment
        // lifecycle; it reports play state to onPlayingChanged until onStop.
        playbackMonitor.start(this::onPlayingChanged);
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        playbackMonitor.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        // Let touches outside the dialog pass through and keep the background undimmed
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // bindViews must come first because the three setup steps after it use the views it looks
        // up.
        bindViews();
        setupListeners();
        setupTitle();
        setupRecyclerView();
        playbackMonitor = new ConnectivityChecker();
    }

    public void openPlayer(String songName, String songPlayUrl, String albumUrl) {
        // Detaches the analytics listener before releasing the adapter's player. It then hands the
        // song name, play URL and album URL to the host, which must be a MusicGalleryActivity for
        // the cast to succeed. Nothing is sent once the fragment is detached.
        if (adapter.player != null) {
            adapter.player.removeAnalyticsListener(adapter.getAnalyticsListener());
            adapter.player.release();
        }
        if (getActivity() != null) {
            ((MusicGalleryActivity) getActivity()).returnSelection(songName, songPlayUrl, albumUrl);
        }

    }
}
