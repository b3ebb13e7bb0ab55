/*
 * Applies a finished download to a song row, built by SongViewHolder.onDownloadFinished and run
 * once the adapter is ready. The outcome depends on the download type and whether filePath is
 * empty, and the row is only updated if its song is still selected.
 */
package app.gallery.list;

import android.view.View;
import android.widget.Toast;

import com.galdafen.musicgallery.models.Songs;

public final class DownloadResultRunnable implements Runnable {

    public final SongViewHolder holder;
    public final String downloadType;
    public final String filePath;

    public DownloadResultRunnable(SongViewHolder holder, String downloadType, String filePath) {
        this.holder = holder;
        this.downloadType = downloadType;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        // The song is looked up by the holder's position at run time, not when the download began.
        Songs song = holder.adapter.getAlbum().getAlbumSongs().get(holder.position);
        if (song.isSelected()) {
            // A short clip with a path plays at once; pausing first clears and rebinds whatever
            // was playing.
            if (downloadType.equalsIgnoreCase("SHORT_MUSIC") && !filePath.isEmpty()) {
                holder.pausePlayback();
                holder.startPlayback(holder.position, filePath);
            } else if (downloadType.equalsIgnoreCase("FULL_MUSIC") && !filePath.isEmpty()) {
                holder.adapter.setDownloadInProgress(false);
                song.setDownloading(false);
                holder.adapter.setCurrentFilePath(filePath);
                holder.adapter.notifyItemChanged(holder.position);
            } else {
                if (!downloadType.equalsIgnoreCase("SHORT_MUSIC")) {
                    holder.adapter.setDownloadInProgress(false);
                    song.setDownloading(false);
                }
                // Spinner and equalizer are hidden only once the song is no longer marked
                // downloading.
                if (!song.isDownloading()) {
                    holder.progressRing.setVisibility(View.INVISIBLE);
                    holder.equalizerIcon.setVisibility(View.INVISIBLE);
                }
                Toast.makeText(holder.adapter.getContext(), "Please check internet connection!", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!downloadType.equalsIgnoreCase("SHORT_MUSIC")) {
                if (holder.adapter.isDownloadInProgress()) {
                    holder.adapter.setDownloadInProgress(false);
                }
                if (song.isDownloading()) {
                    song.setDownloading(false);
                }
            }
        }
    }
}
