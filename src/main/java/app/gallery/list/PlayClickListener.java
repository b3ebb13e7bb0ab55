/*
 * Handles a tap on a song's play button, also reached by tapping the row. It marks the tapped song
 * selected, deselects the others and rebinds each row whose selection changed. It then plays or
 * pauses according to the button's tag and records the holder as the adapter's current holder,
 * which autoPlay later clicks.
 */
package app.gallery.list;

import android.view.View;

import com.galdafen.musicgallery.models.Songs;

import app.media5.SingleClickListener;

public final class PlayClickListener extends SingleClickListener {

    public final SongViewHolder holder;

    public PlayClickListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSingleClick(View view) {
        for (Songs song : holder.adapter.getAlbum().getAlbumSongs()) {
            // indexOf returns the first equal element, so equal songs all map to the first such
            // index.
            int vPos = holder.adapter.getAlbum().getAlbumSongs().indexOf(song);
            if (vPos==holder.position) {
                song.setSelected(true);
                holder.adapter.notifyItemChanged(vPos);
            } else if (song.isSelected()) {
                song.setSelected(false);
                holder.adapter.notifyItemChanged(vPos);
            }
        }

        // Tag "0" is set by bindSong for songs not playing, so the short clip starts; any other
        // tag pauses.
        if (holder.playButton.getTag().equals("0")) {
            holder.playShortSong(holder.position);
        } else {
            holder.pausePlayback();
        }
        holder.adapter.setCurrentHolder(holder);
    }
}
