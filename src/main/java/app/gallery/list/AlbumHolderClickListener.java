package app.gallery.list;

import android.view.View;

import app.common.SafeClickListener;

public final class AlbumHolderClickListener extends SafeClickListener {
    public final AlbumViewHolder holder;

    public AlbumHolderClickListener(AlbumViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSafeClick(View view) {
        // setListener must run before the first click. The value passed is this row's list index.
        holder.adapter.getListener().onAlbumClick(holder.position);
    }
}
