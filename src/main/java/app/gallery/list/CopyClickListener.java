/*
 * Routes a single click on a song row's copy button to SongViewHolder.copyDescription, which
 * copies the description to the clipboard.
 */
package app.gallery.list;

import android.view.View;

import app.media5.SingleClickListener;

public final class CopyClickListener extends SingleClickListener {

    public final SongViewHolder holder;

    public CopyClickListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSingleClick(View view) {
        holder.copyDescription();
    }
}
