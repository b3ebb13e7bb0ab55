/*
 * Backs the song list of one album, binding each row through SongViewHolder and holding the state
 * that rows and click listeners share: the single ExoPlayer, the playing index, the current file
 * path, the one-download flag and the holder for autoPlay. Rows render from the selected, playing
 * and downloading flags on each Songs object plus FileChecker results, so callers change those
 * flags and then call notifyItemChanged. Download results wait in pendingAction until
 * setReady(true) runs them. URLs are built by concatenating baseUrl with the folder strings from
 * setFolders, which are null until it runs.
 */
package app.gallery.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.R;
import com.galdafen.musicgallery.models.Albums;
import com.galdafen.musicgallery.models.Songs;

import app.albumdialog.AlbumSongsDialog;
import app.util.FileChecker;
import app.util.ImageLoader;
import app.util.ToastUtils;

import java.io.File;

public class SongAdapter extends RecyclerView.Adapter {

    private final Albums album;
    private final Context context;
    private final LayoutInflater inflater;
    private String baseUrl;
    /**
     * Created lazily by the first SongViewHolder.startPlayback and then used by every row.
     */
    public ExoPlayer player;
    private String albumFolder;
    private String shortFolder;
    private SongViewHolder currentHolder = null;
    /**
     * Starts at 0, so the first startPlayback clears the playing flag of song 0 before marking the
     * new one.
     */
    private int playingPosition;
    /**
     * Receives openPlayer calls from DownloadedClickListener.
     */
    private final AlbumSongsDialog listener; // listener instance
    private String currentFilePath;
    /**
     * Set by FullDownloadClickListener and cleared when a full download fails, finishes, or cannot
     * start offline.
     */
    private boolean downloadInProgress = false;
    /**
     * Set by startPlayback; cleared by pausePlayback and by autoPlay itself.
     */
    private boolean autoPlayPending = false;
    private boolean ready = false;
    /**
     * Holds at most one deferred download result; a newer one replaces any that has not yet run.
     */
    private Runnable pendingAction = null;
    /**
     * Set alongside the player's creation and registered on the player by startPlayback.
     */
    private AnalyticsListener analyticsListener;

    public SongAdapter(Context context, Albums album, AlbumSongsDialog listener) {
        this.inflater = LayoutInflater.from(context);
        this.album = album;
        this.context = context;
        this.listener = listener;
    }

    void setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    void setCurrentFilePath(String currentFilePath) {
        this.currentFilePath = currentFilePath;
    }

    void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    Albums getAlbum() {
        return album;
    }

    Context getContext() {
        return context;
    }

    AlbumSongsDialog getListener() {
        return listener;
    }

    boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    boolean isReady() {
        return ready;
    }

    int getPlayingPosition() {
        return playingPosition;
    }

    String getCurrentFilePath() {
        return currentFilePath;
    }

    String getAlbumFolder() {
        return albumFolder;
    }

    void setCurrentHolder(SongViewHolder currentHolder) {
        this.currentHolder = currentHolder;
    }

    void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    void setAutoPlayPending(boolean autoPlayPending) {
        this.autoPlayPending = autoPlayPending;
    }

    void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * Switching to true runs the deferred result once and drops it; switching to false keeps any
     * pending action for later.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    public void setFolders(String baseUrl, String shortFolder, String albumFolder) {
        this.baseUrl = baseUrl;
        this.albumFolder = albumFolder;
        this.shortFolder = shortFolder;
    }

    @Override
    public int getItemCount() {
        // A null album yields zero rows, so bindSong is never asked to read from it.
        return album != null ? album.getAlbumSongs().size() : 0;
    }

    /**
     * Acts only after a startPlayback with no pause since. Setting the tag to "1" sends the click
     * down the pause branch of PlayClickListener, which also reselects that row.
     */
    public void autoPlay() {
        if (currentHolder != null && autoPlayPending) {
            currentHolder.playButton.setTag("1");
            currentHolder.playButton.performClick();
            autoPlayPending = false;
        }
    }

    public void bindSong(SongViewHolder holder, int position) {
        holder.position = position;
        Songs song = album.getAlbumSongs().get(position);

        holder.songName.setText(song.getSongName());

        // The selected row expands to show its description and exactly one status icon.
        if (song.isSelected()) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.song_selected));
            holder.selectionBadge.setVisibility(View.INVISIBLE);
            holder.selectedLayout.setVisibility(View.VISIBLE);
            holder.songCard.setBackgroundResource(R.drawable.song_selected_bg);
            holder.descriptionText.setText(song.getSongDescription());
            updateStatusIcons(holder, song);
        } else {
            holder.selectionBadge.setVisibility(View.VISIBLE);
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.song_normal));
            holder.selectedLayout.setVisibility(View.GONE);
            holder.songCard.setBackgroundResource(R.drawable.song_normal_bg);
            holder.downloadedIcon.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.equalizerIcon.setVisibility(View.INVISIBLE);
            holder.progressRing.setVisibility(View.INVISIBLE);
        }

        String imageUrl = baseUrl + shortFolder + song.getSongThumb();
        ImageView thumbnail = holder.thumbnail;

        // The play button appears only once a thumbnail, or its second attempt, has been shown.
        ImageLoader.load(imageUrl, thumbnail, () -> showPlayButton(holder), () -> loadThumbnail(imageUrl, thumbnail, () -> showPlayButton(holder)), true, context.getResources().getDrawable(R.drawable.song_placeholder));

        if (song.isPlaying()) {
            holder.playButton.setTag("1");
            // Short-clip key, e.g. song "Rain" with file "a.mp3" gives
            // "short_Rain/short_Rain_a.mp3".
            String path = "short_" + song.getSongName() + File.separator + "short_" + song.getSongName() + "_" + song.getSongFile();
            long expectedSize = song.getShortFileSize();
            if (FileChecker.isValid(context, path, expectedSize)) {
                holder.thumbnail.setAlpha(0.5f);
                holder.playButton.setImageResource(R.drawable.ic_pause);
                holder.songName.setTextColor(context.getResources().getColor(R.color.text_playing));
            } else {
                // On an invalid clip the tag is already "1", so the next tap pauses, and the row
                // keeps its previous look.
                ToastUtils.show(context, "Something went wrong!");
            }
        } else {
            holder.playButton.setTag("0");
            holder.thumbnail.setAlpha(1.0f);
            holder.songName.setTextColor(context.getResources().getColor(R.color.text_normal));
            holder.playButton.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SongViewHolder songHolder = (SongViewHolder) holder;
        this.bindSong(songHolder, position);
    }

    /**
     * Clears all four status views, then turns exactly one back on.
     */
    private void updateStatusIcons(SongViewHolder holder, Songs song) {
        holder.downloadedIcon.setVisibility(View.INVISIBLE);
        holder.progressRing.setVisibility(View.INVISIBLE);
        holder.equalizerIcon.setVisibility(View.INVISIBLE);
        holder.downloadButton.setVisibility(View.INVISIBLE);

        String path = song.getSongName() + File.separator + song.getSongName() + "_" + song.getSongFile();
        long expectedSize = song.getFullFileSize();

        // A valid file on disk outranks the downloading flag, so a finished song shows as
        // downloaded even if the flag is still set.
        if (FileChecker.isValid(context, path, expectedSize)) {
            holder.downloadedIcon.setVisibility(View.VISIBLE);
        } else if (song.isDownloading()) {
            holder.progressRing.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadThumbnail(String imageUrl, ImageView thumbnail, Runnable onShown) {
        ImageLoader.load(imageUrl, thumbnail, onShown, null, false, context.getResources().getDrawable(R.drawable.song_placeholder));
    }

    /**
     * Null check guards against a layout without the play button.
     */
    private static void showPlayButton(SongViewHolder holder) {
        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.VISIBLE);
        }
    }

    public AnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }
}
