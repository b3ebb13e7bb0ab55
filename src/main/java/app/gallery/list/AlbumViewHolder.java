/*
 * Holds the thumbnail, title and loading indicator of one album tile and attaches
 * AlbumHolderClickListener to the thumbnail. The indicator's background is cast to
 * AnimationDrawable and started once here, so the layout must give it an animation-list
 * background.
 */
package app.gallery.list;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.R;

public final class AlbumViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final TextView titleText;
    /**
     * Written by AlbumAdapter.bindAlbum on every bind; read when the thumbnail is clicked.
     */
    public int position;
    public final ImageView loadingIndicator;
    public final AlbumAdapter adapter;

    public AlbumViewHolder(AlbumAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.thumbnail = view.findViewById(R.id.album_thumbnail);
        this.titleText = view.findViewById(R.id.album_title);
        this.loadingIndicator = view.findViewById(R.id.album_loading);

        AnimationDrawable anime = (AnimationDrawable) loadingIndicator.getBackground();
        loadingIndicator.setVisibility(View.VISIBLE);
        anime.start();

        thumbnail.setOnClickListener(new AlbumHolderClickListener(this));
    }
}
