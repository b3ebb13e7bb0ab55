/*
 * Feeds a RecyclerView with one album tile per entry of an album list, pairing each entry with the
 * image URL at the same index in a parallel list. Each bind shows the loading indicator and hides
 * the title, then asks ImageLoader for the thumbnail with a placeholder, passing a second load as
 * its fallback. Only when an image is shown is the indicator hidden and the album name revealed.
 * Clicks reach the registered OnAlbumClickListener through each holder's AlbumHolderClickListener,
 * which reads the position that the bind stored in the holder.
 */
package app.gallery.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.musicgallery.R;
import com.galdafen.musicgallery.models.Albums;

import java.util.ArrayList;

import app.util.ImageLoader;

public class AlbumAdapter extends RecyclerView.Adapter {

    private final Context context;
    private ArrayList<Albums> albums = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Read at the same index as albums, whose size sets the item count; a shorter list makes get
     * throw inside bindAlbum, where the catch only prints it and the tile keeps its indicator.
     */
    private ArrayList<String> imageUrls;
    private OnAlbumClickListener listener; // listener instance

    // Interface for click callback
    public interface OnAlbumClickListener {
        void onAlbumClick(int albumId);
    }

    /**
     * Last bound index, shared by all holders; bindAlbum copies it into the holder, and that copy
     * is what a click reports.
     */
    private int position = 0;

    public AlbumAdapter(Context context, ArrayList<Albums> albums, ArrayList<String> imageUrls) {
        this.albums = albums;
        this.imageUrls = imageUrls;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Used by AlbumHolderClickListener; null until setListener is called.
     */
    OnAlbumClickListener getListener() {
        return listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(this, view);
    }

    public void bindAlbum(@NonNull AlbumViewHolder holder, final int positions) {

        // show the loading indicator until the title is shown
        holder.loadingIndicator.setVisibility(View.VISIBLE);
        position = positions;
        try {
            String imageUrl = imageUrls.get(position);
            String albumName = albums.get(position).getAlbumName();
            holder.titleText.setVisibility(View.INVISIBLE);

            ImageView thumbnail = holder.thumbnail;
            // One runnable goes to both attempts, so whichever load shows the image also hides the
            // indicator and reveals the title.
            Runnable onShown = () -> showTitle(holder, albumName);
            ImageLoader.load(imageUrl, thumbnail, onShown, () -> loadImage(imageUrl, thumbnail, onShown), true,
                    context.getResources().getDrawable(R.drawable.album_placeholder, null));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned even after a caught failure, so clicks on this tile still report its index.
        holder.position = position;
    }

    // Second attempt, passed as the fallback of the first load
    private void loadImage(String imageUrl, ImageView thumbnail, Runnable onShown) {
        // Passes no fallback, so the retry chain ends with this attempt.
        ImageLoader.load(imageUrl, thumbnail, onShown, null, false,
                context.getResources().getDrawable(R.drawable.album_placeholder, null));
    }

    public void setListener(OnAlbumClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        this.bindAlbum(albumViewHolder, position);
    }


    private static void showTitle(AlbumViewHolder holder, String albumName) {
        if (holder.loadingIndicator != null) {
            holder.loadingIndicator.setVisibility(View.INVISIBLE);
        }
        if (holder.titleText != null) {
            holder.titleText.setText(albumName);
            holder.titleText.setVisibility(View.VISIBLE);
        }
    }
}
