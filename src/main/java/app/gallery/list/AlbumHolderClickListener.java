/*
 * Forwards a single click on an album thumbnail to the adapter's listener, passing the holder's
 * list position as the albumId argument.
 */
package app.gallery.list;

import android.view.View;

import app.media5.SingleClickListener;

public final class AlbumHolderClickListener extends SingleClickListener {
    public final AlbumViewHolder holder;

    public AlbumHolderClickListener(AlbumViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSingleClick(View view) {
        holder.adapter.getListener().onAlbumClick(holder.position);
    }
}
