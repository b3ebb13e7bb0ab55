/*
 * Shows a list of EffectModel entries, each with an icon and a name, and keeps one selected index
 * that sets each row's selected state. A click moves that index, rebinds the old and new rows so
 * their selected state is redrawn, and then calls the listener with the effect, its index and
 * whether the selection changed.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.blur.data.EffectModel;

import java.util.ArrayList;

/**
 * The blur screen's list of blur effects: an icon and a name each, the chosen one highlighted. A
 * tap reports show = true for a newly chosen effect and false for the chosen one tapped again.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    public interface EffectListener {
        void onEffectSelected(EffectModel effectModel, int position, boolean show);
    }

    private final Context context;
    private final ArrayList<EffectModel> effects;
    private final EffectListener listener;
    /**
     * An index into effects, taken from the constructor. A value that matches no index leaves
     * every row unselected.
     */
    private int selectedPosition;

    public EffectAdapter(Context context, ArrayList<EffectModel> effects, EffectListener listener, int selectedPosition) {
        this.context = context;
        this.effects = effects;
        this.listener = listener;
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EffectViewHolder(LayoutInflater.from(context).inflate(R.layout.item_blur_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
        EffectModel effect = effects.get(position);
        holder.icon.setImageResource(effect.getImage());
        holder.name.setText(effect.getGifName());
        // The selected state is set on every bind, so a recycled view does not keep the state of
        // its earlier item.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            // The holder's position is read at click time, so it stays correct after rows have
            // moved.
            selectedPosition = holder.getAdapterPosition();
            // Both rows are rebound: the old one loses its selected state and the new one gains
            // it. Tapping the selected row rebinds that same row twice.
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            // show is false only for a repeat tap. With row 2 selected, tapping 2 passes false and
            // tapping 4 passes true.
            listener.onEffectSelected(effects.get(selectedPosition), selectedPosition, previous != selectedPosition);
        });
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    static class EffectViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        EffectViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.optionIcon);
            name = itemView.findViewById(R.id.optionName);
        }
    }
}
