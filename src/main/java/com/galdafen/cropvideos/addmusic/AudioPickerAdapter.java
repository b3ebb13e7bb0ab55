/*
 * Shows local audio files as RecyclerView rows and lets the user pick one. Each bind runs through
 * the base class first, which installs the click handlers and owns the selected list; bindItemView
 * then fills in the title and duration and styles the row from that list. The constructor
 * registers this adapter as the base's selection listener, so each selection or deselection the
 * base makes calls back into selectItem or deselectItem here. Those methods restyle the row, drive
 * ThumbnailLoader with the file's URI and the row's seek bar, and remember the selected holder and
 * position so clearSelection can undo them.
 */
package com.galdafen.cropvideos.addmusic;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;

import java.util.List;

import app.media5.VideoUtils;
import player.ThumbnailLoader;
import app.media.MediaUtils;
import app.media.TimeFormatter;

public class AudioPickerAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener {

    private Context context;
    private SelectionListener listener;
    /**
     * The same list instance is handed to the base as its items, so additions and clears here are
     * what the base's selection logic indexes into.
     */
    private List items2;
    private OnItemClickListener itemClickListener;
    /**
     * Together with selectedHolder this records the row last styled as selected; -1 and null mean
     * no row is recorded.
     */
    private int selectedPosition = -1;
    private AudioViewHolder selectedHolder = null;

    public AudioPickerAdapter(Context context, List items2) {
        super(items2, 0L);
        this.items2 = items2;
        this.context = context;
        // Without this registration the base would update its selected list but never restyle rows
        // or start ThumbnailLoader.
        setSelectionListener(this);
    }

    /**
     * Reads the selection state from the base's list rather than from selectedHolder, so a
     * recycled holder that last showed a selected row is reset when it is bound to another item.
     */
    private void bindItemView(AudioViewHolder holder, MediaFile item) {
        LocalAudio localAudio = (LocalAudio) items2.get(holder.getAbsoluteAdapterPosition());

        holder.getTitleView().setText(localAudio.getTitle());
        holder.getDurationView().setVisibility(View.VISIBLE);
        // A stored duration of 0 makes the code read the duration key from the file's metadata,
        // and it does so on every bind because the result is not written back to the item.
        if (localAudio.getDuration() == 0) {
            long duration = VideoUtils.extractLongMetadataFromUri(context, item.getUri(), MediaMetadataRetriever.METADATA_KEY_DURATION);
            holder.getDurationView().setText(MediaUtils.formatTimestamp(duration));
        } else {
            holder.getDurationView().setText(TimeFormatter.formatDuration(localAudio.getDuration()));
        }

        holder.getIconView().setImageResource(isSelected(item) ? R.drawable.ic_music : R.drawable.ic_music_grey);
        holder.getTitleView().setTextColor(isSelected(item) ? holder.getTitleView().getContext().getResources().getColor(R.color.tomato) : holder.getTitleView().getContext().getResources().getColor(R.color.grey));
        holder.getPlayButton().setVisibility(isSelected(item) ? View.VISIBLE : View.GONE);
        holder.getProgressBar().setVisibility(isSelected(item) ? View.VISIBLE : View.GONE);
        // Only the play button reports to itemClickListener; a tap on the rest of the row goes
        // through the base's selection handling.
        holder.getPlayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onItemClick(item);
            }
        });

    }

    public void clearItems() {
        items2.clear();
    }

    public void bindItem(AudioViewHolder holder, int position) {
        // The base bind must come first because it sets the row's click and long-click handlers,
        // which bindItemView does not.
        super.onBindViewHolder(holder, position);
        bindItemView(holder, (MediaFile) items2.get(position));
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_audio_picker_view, parent, false));
    }

    /**
     * Called by the base after it has added the item to its selected list. It highlights the row,
     * clears ThumbnailLoader and then loads this item's URI into the row's seek bar, and records
     * the holder and position for clearSelection.
     */
    public void selectItem(AudioViewHolder holder, int position) {
        if (listener != null) listener.onItemSelected(holder, position);
        holder.getTitleView().setTextColor(holder.getTitleView().getContext().getResources().getColor(R.color.tomato));
        holder.getPlayButton().setVisibility(View.VISIBLE);
        holder.getProgressBar().setVisibility(View.VISIBLE);
        holder.getIconView().setImageResource(R.drawable.ic_music);
        ThumbnailLoader.clear();
        ThumbnailLoader.load(context, ((MediaFile) items2.get(position)).getUri(), holder.getProgressBar());
        selectedHolder = holder;
        selectedPosition = position;
    }

    /**
     * Mirror of selectItem, called after the base has removed the item; it greys the row, clears
     * ThumbnailLoader and resets the recorded position to -1.
     */
    public void deselectItem(AudioViewHolder holder, int position) {
        if (listener != null)
            listener.onItemDeselected(holder, position);
        holder.getTitleView().setTextColor(holder.getTitleView().getContext().getResources().getColor(R.color.grey));
        holder.getPlayButton().setVisibility(View.INVISIBLE);
        holder.getProgressBar().setVisibility(View.GONE);
        holder.getIconView().setImageResource(R.drawable.ic_music_grey);
        ThumbnailLoader.clear();
        selectedHolder = null;
        selectedPosition = -1;
    }

    /**
     * Clears the base's live selected list directly, so the base's action-mode-end step is not
     * run. The row change is then posted so a rebind shows it unselected, and deselectItem
     * restyles the held view and resets the recorded fields. With no recorded row, or an empty
     * list, only ThumbnailLoader is cleared.
     */
    public void clearSelection() {
        if (selectedHolder != null && !getSelectedList().isEmpty()) {
            getSelectedList().clear();
            notifyItemChanged(selectedPosition);
            deselectItem(selectedHolder, selectedPosition);
        }else {
            ThumbnailLoader.clear();
        }
    }

    /**
     * The parameter shadows the field; its items are appended to the shared list and the whole
     * list is rebound.
     */
    public void addItems(List items2) {
        this.items2.addAll(items2);
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(MediaFile item);
    }

    @Override
    public void onItemSelected(Object holder, int position) {
        selectItem((AudioViewHolder) holder, position);
    }

    @Override
    public void onMaxReached() {
        if (listener != null) listener.onMaxReached();
    }

    @Override
    public void onItemDeselected(Object holder, int position) {
        deselectItem((AudioViewHolder) holder, position);
    }

    @Override
    public void onActionModeStart() {
        if (listener != null) listener.onActionModeStart();
    }

    @Override
    public void onActionModeEnd() {
        if (listener != null) listener.onActionModeEnd();
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView durationView;
        private final ImageView playButton;
        private final ImageView iconView;
        private final SeekBar progressBar;


        AudioViewHolder(View itemView) {
            super(itemView);
            durationView = itemView.findViewById(R.id.durationView);
            titleView = itemView.findViewById(R.id.titleView);
            playButton = itemView.findViewById(R.id.playButton);
            iconView = itemView.findViewById(R.id.video_thumb_view);
            progressBar = itemView.findViewById(R.id.video_thumb_progress);
        }

        TextView getTitleView() {
            return titleView;
        }

        TextView getDurationView() {
            return durationView;
        }

        ImageView getPlayButton() {
            return playButton;
        }

        SeekBar getProgressBar() {
            return progressBar;
        }

        ImageView getIconView() {
            return iconView;
        }
    }

    @Override
    public int getItemCount() {
        return items2.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only AudioViewHolder instances.
        bindItem((AudioViewHolder) holder, position);
    }
}
