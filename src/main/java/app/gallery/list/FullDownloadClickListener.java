/*
 * Starts a full-song download from a row's download button, allowing one at a time through the
 * adapter's shared downloadInProgress flag. The flag is set before downloadFullSong runs and
 * cleared by that method or by the download result; while it is set, taps only show a toast.
 */
package app.gallery.list;

import android.view.View;

import app.media5.SingleClickListener;
import app.util.ToastUtils;

public final class FullDownloadClickListener extends SingleClickListener {

    public final SongViewHolder holder;

    public FullDownloadClickListener(SongViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSingleClick(View view) {
        if (!holder.adapter.isDownloadInProgress()) {
            holder.adapter.setDownloadInProgress(true);
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.downloadFullSong(holder.position);
        } else {
            ToastUtils.show(holder.adapter.getContext(), "Another download is running, please wait.");
        }
    }
}
