/*
 * Holds one song row's views and carries the row's actions: playing the short preview, pausing,
 * downloading the full song and copying the description. Previews and full songs are cached under
 * separate relative keys checked by FileChecker; a missing or invalid file is fetched by a
 * SongDownloader given this holder as its progress listener. Finished downloads are wrapped in
 * DownloadResultRunnable and run at once if the adapter is ready, otherwise parked as its pending
 * action. Playback goes through the adapter's single ExoPlayer, and song flags plus
 * notifyItemChanged keep the rows in step.
 */
package app.gallery.list;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.R;
import com.galdafen.musicgallery.activities.MusicGalleryActivity;
import com.galdafen.musicgallery.models.Songs;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import app.common.DownloadProgressListener;
import app.util.FileChecker;
import app.util.SongDownloader;
import app.util.ToastUtils;

import java.io.File;

public final class SongViewHolder extends RecyclerView.ViewHolder implements DownloadProgressListener {

    public final TextView songName;
    public final ConstraintLayout itemLayout;
    public final ImageView downloadButton;
    public final ImageView downloadedIcon;
    public final ColorfulRingProgressView progressRing;
    public final ConstraintLayout selectedLayout;
    public final View selectionBadge;
    public final TextView descriptionText;
    public final ImageView equalizerIcon;
    public final ImageView thumbnail;
    public final FrameLayout songCard;
    public final AnimationDrawable equalizerAnimation;
    public int position;
    public final ImageView playButton;
    public final SongAdapter adapter;

    public SongViewHolder(SongAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        this.songName = view.findViewById(R.id.song_name);
        this.playButton = view.findViewById(R.id.play_button);
        this.itemLayout = view.findViewById(R.id.item_layout);
        this.downloadButton = view.findViewById(R.id.download_button);
        this.downloadedIcon = view.findViewById(R.id.downloaded_icon);
        this.progressRing = view.findViewById(R.id.progress_ring);
        this.selectedLayout = view.findViewById(R.id.selected_layout);
        this.selectionBadge = view.findViewById(R.id.selection_badge);
        TextView songHeader = view.findViewById(R.id.song_header);
        this.descriptionText = view.findViewById(R.id.song_description);
        ImageView copyButton = view.findViewById(R.id.copy_button);
        this.thumbnail = view.findViewById(R.id.song_thumbnail);
        this.songCard = view.findViewById(R.id.song_card);
        this.equalizerIcon = view.findViewById(R.id.equalizer_icon);
        // The cast requires the equalizer view to have an animation-list background.
        this.equalizerAnimation = (AnimationDrawable) equalizerIcon.getBackground();

        copyButton.setOnClickListener(new CopyClickListener(this));

        // Tapping anywhere on the row behaves as a tap on the play button.
        itemLayout.setOnClickListener(view1 -> playButton.performClick());

        downloadButton.setOnClickListener(new FullDownloadClickListener(this));

        downloadedIcon.setOnClickListener(new DownloadedClickListener(this));

        playButton.setOnClickListener(new PlayClickListener(this));
    }

    @Override
    public final void onDownloadFinished(String requestedKey, String downloadType) {
        Runnable action = new DownloadResultRunnable(this, downloadType, requestedKey);
        // Parked first so that, if the adapter is not ready, setReady(true) runs it later; when
        // ready it runs now and the slot is emptied.
        adapter.setPendingAction(action);
        if (adapter.isReady()) {
            action.run();
            adapter.setPendingAction(null);
        }
    }

    @Override
    public final void onProgress(int percentage, String title) {
        // Progress only moves the ring; visibility is left to downloadFullSong and the result
        // handling.
        progressRing.setPercent(percentage);
    }

    public final void copyDescription() {
        // Copies the text currently displayed, which bindSong set from the song description.
        ClipboardManager clipboard = (ClipboardManager) adapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", descriptionText.getText().toString());
        clipboard.setPrimaryClip(clip);
        ToastUtils.show(adapter.getContext(), "Copied");
    }

    public final void playShortSong(int pos) {
        Songs song = adapter.getAlbum().getAlbumSongs().get(pos);
        // Preview audio is fetched from the album folder with a "short_" prefix on the file name;
        // thumbnails use the short folder instead.
        String audioUrl = adapter.getBaseUrl() + adapter.getAlbumFolder() + "short_"
                + song.getSongFile();
        SongDownloader sd = new SongDownloader(adapter.getContext(), this);
        String val = "short_" + song.getSongName() + File.separator + "short_" + song.getSongName(
        ) + "_" + song.getSongFile();
        long short_size = song.getShortFileSize();
        // A valid cached clip plays immediately; otherwise the download's SHORT_MUSIC result
        // starts playback with the path it reports.
        if (FileChecker.isValid(adapter.getContext(), val, short_size)) {
            adapter.setCurrentFilePath(adapter.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator + "amtvServerMusic/short_" + song.getSongName() + File.separator + "short_" + song.getSongName() + "_" + song.getSongFile());
            // Pausing first clears the old song's playing flag and rebinds its row before the new
            // one starts.
            pausePlayback();
            startPlayback(pos, adapter.getCurrentFilePath());
        } else {
            sd.start(audioUrl, "short_" + song.getSongName(), song.getSongFile(), "SHORT_MUSIC");
        }
    }

    public final void startPlayback(int pos, String filePath) {

        // The first holder to play builds the player and supplies the PlaybackStateListener that
        // all later playback uses.
        if (adapter.player == null) {
            adapter.player = new ExoPlayer.Builder(adapter.getContext()).build();
            adapter.setAnalyticsListener(new PlaybackStateListener(this));
        }
        adapter.player.clearMediaItems();
        adapter.player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(filePath))));
        adapter.player.prepare();
        // Repeats the loaded clip until paused.
        adapter.player.setRepeatMode(Player.REPEAT_MODE_ONE);
        adapter.player.setPlayWhenReady(true);
        adapter.player.addAnalyticsListener(adapter.getAnalyticsListener());

        // Uses the previous playingPosition to clear the old flag before recording pos; only the
        // new row is rebound here, since callers pause first.
        Songs currentlyPlaying = adapter.getAlbum().getAlbumSongs().get(adapter.getPlayingPosition());
        currentlyPlaying.setPlaying(false);
        adapter.getAlbum().getAlbumSongs().get(pos).setPlaying(true);
        adapter.setPlayingPosition(pos);
        adapter.notifyItemChanged(pos);
        // Marks that autoPlay may later act on the current holder.
        adapter.setAutoPlayPending(true);
    }

    public final void pausePlayback() {
        // Nothing to pause before any clip has played.
        if (adapter.player == null) return;
        adapter.player.setPlayWhenReady(false);
        adapter.getAlbum().getAlbumSongs().get(adapter.getPlayingPosition()).setPlaying(false);
        adapter.notifyItemChanged(adapter.getPlayingPosition());
        adapter.setAutoPlayPending(false);
    }

    public final void downloadFullSong(int pos) {
        Songs song = adapter.getAlbum().getAlbumSongs().get(pos);
        String val = song.getSongName() + File.separator + song.getSongName() + "_" + song.getSongFile();
        long full_size = song.getFullFileSize();
        // An already valid full file skips the download and goes straight to the FULL_MUSIC
        // result, which clears the busy flag and rebinds the row.
        if (FileChecker.isValid(adapter.getContext(), val, full_size)) {
            adapter.setCurrentFilePath(adapter.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator + "amtvServerMusic/" + song.getSongName() + File.separator + song.getSongName() + "_" + song.getSongFile());
            onDownloadFinished(adapter.getCurrentFilePath(), "FULL_MUSIC");
        } else {
            Context context = adapter.getContext();
            // Requires the adapter's context to be this activity; any other context throws
            // ClassCastException here.
            MusicGalleryActivity mga = (MusicGalleryActivity) context;
            // Offline: the busy flag is released and the row rebound, restoring the download
            // button that FullDownloadClickListener hid.
            if (!mga.connected) {
                ToastUtils.show(context, context.getResources().getString(R.string.no_internet_message));
                adapter.setDownloadInProgress(false);
                adapter.notifyItemChanged(pos);
                return;
            }
            equalizerIcon.setVisibility(View.VISIBLE);
            progressRing.setVisibility(View.VISIBLE);
            equalizerAnimation.start();

            String audioUrl = adapter.getBaseUrl() + adapter.getAlbumFolder() + song.getSongFile();
            // Marks the song so rebinds show the progress ring until the result clears the flag.
            song.setDownloading(true);
            SongDownloader sd = new SongDownloader(adapter.getContext(), this);
            sd.start(audioUrl, song.getSongName(), song.getSongFile(), "FULL_MUSIC");
        }
    }
}
