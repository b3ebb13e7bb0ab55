/*
 * Lists crop aspect labels from a string array resource and highlights one selected entry in
 * green. Each bind installs a click listener that captures the bound position. A click stores that
 * position as the selection, reports it to the listener and redraws every row, which clears the
 * old highlight. selectPosition changes the selection without a redraw.
 */
package app.filter.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;

import app.media5.SingleClickListener;

public class TextListAdapter extends RecyclerView.Adapter {
    class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TextViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.text);
        }

        void bind(String item, final int position) {
            this.textView.setText(item);
            // Every bind sets a color, so a recycled row loses any earlier highlight.
            if (TextListAdapter.this.selectedPosition != -1 && TextListAdapter.this.selectedPosition == position) {
                this.textView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.md_green_300));
            } else {
                this.textView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.colorAccent));
            }
            // A new listener is set on each bind and captures that bind's position. The listener
            // given to setListener must exist before the first click, since it is called without a
            // null check.
            this.textView.setOnClickListener(new SingleClickListener() {
                @Override // app.media5.SingleClickListener
                public void onSingleClick(View v) {
                    TextListAdapter.this.selectedPosition = position;
                    TextListAdapter.this.listener.onItemClick(position, v);
                    TextListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public interface OnTextItemClickListener {
        void onItemClick(int i, View view);
    }

    private OnTextItemClickListener listener;
    private final String[] items;
    /**
     * Starts at 0, so the first label is highlighted before any click; -1 highlights none.
     */
    private int selectedPosition = 0;

    public TextListAdapter(Resources resources) {
        this.items = resources.getStringArray(R.array.crop_aspects);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.length;
    }

    public String[] getItems() {
        String[] copy = new String[this.items.length];
        // Returns a copy, so callers cannot change the adapter's labels.
        System.arraycopy(this.items, 0, copy, 0, this.items.length);
        return copy;
    }

    public void bindItem(TextViewHolder holder, int position) {
        holder.bind(this.items[position], position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View inflate = layoutInflater.inflate(R.layout.item_tab_text, parent, false);
        return new TextViewHolder(inflate);
    }

    public void setListener(OnTextItemClickListener listener) {
        this.listener = listener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TextViewHolder) holder, position);
    }

    /**
     * Does not notify the adapter, so the caller must trigger a refresh for the highlight to move.
     */
    public void selectPosition(int position) {
        this.selectedPosition = position;
    }
}
