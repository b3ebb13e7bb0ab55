package app.gallery.list;

import android.view.View;

import app.common.SafeClickListener;

public final class CopyClickListener extends SafeClickListener {

    public final SongViewHolder holder;

    public CopyClickListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSafeClick(View view) {
        // Copies whatever description text this row currently shows.
        holder.copyDescription();
    }
}
