/*
 * Opens the player for a song whose full file is already on disk when its downloaded icon is
 * tapped. FileChecker validates the relative path against the song's full size. Only then is the
 * absolute path under the app's external music directory stored as the adapter's current file and
 * passed with the album and song names to the dialog's openPlayer; otherwise the tap does nothing.
 */
package app.gallery.list;

import android.os.Environment;
import android.view.View;

import com.galdafen.musicgallery.models.Songs;

import app.media5.SingleClickListener;
import app.util.FileChecker;

import java.io.File;

public final class DownloadedClickListener extends SingleClickListener {

    public final SongViewHolder holder;

    public DownloadedClickListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSingleClick(View view) {
        Songs song = holder.adapter.getAlbum().getAlbumSongs().get(holder.position);
        String val = song.getSongName() + File.separator + song.getSongName() + "_" +
                song.getSongFile();
        long full_size = song.getFullFileSize();
        if (FileChecker.isValid(holder.adapter.getContext(), val, full_size)) {
            holder.adapter.setCurrentFilePath(holder.adapter.getContext()
                    .getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                    + File.separator
                    + "amtvServerMusic/"
                    + song.getSongName()
                    + File.separator
                    + song.getSongName() + "_" + song.getSongFile());

            holder.adapter.getListener().openPlayer(holder.adapter.getCurrentFilePath(),
                    holder.adapter.getAlbum().getAlbumName(), song.getSongName());
        }

    }
}
