/*
 * Shows a list of ShapeModel entries, each with an icon and a name, and keeps one selected index
 * that sets each row's selected state. A click moves that index, rebinds the old and new rows, and
 * reports the shape and its index to the listener.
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
import com.galdafen.cropvideos.blur.data.ShapeModel;

import java.util.ArrayList;

/**
 * The blur screen's list of mask shapes: an icon and a name each, the chosen one highlighted.
 */
public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeViewHolder> {

    public interface ShapeListener {
        void onShapeSelected(ShapeModel shapeModel, int position);
    }

    private final Context context;
    private final ArrayList<ShapeModel> shapes;
    private final ShapeListener listener;
    /**
     * An index into shapes, taken from the constructor. A value that matches no index leaves every
     * row unselected.
     */
    private int selectedPosition;

    public ShapeAdapter(Context context, ArrayList<ShapeModel> shapes, ShapeListener listener, int selectedPosition) {
        this.context = context;
        this.shapes = shapes;
        this.listener = listener;
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public ShapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShapeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_blur_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ShapeViewHolder holder, int position) {
        ShapeModel shape = shapes.get(position);
        holder.icon.setImageResource(shape.getIcon());
        holder.name.setText(shape.getIconName());
        // The selected state is set on every bind, so a recycled view does not keep the state of
        // its earlier item.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            // The holder's position is read at click time, so it stays correct after rows have
            // moved.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            // This is called on every tap, including a tap on the row that was already selected,
            // and the listener gets no flag telling the two cases apart.
            listener.onShapeSelected(shapes.get(selectedPosition), selectedPosition);
        });
    }

    @Override
    public int getItemCount() {
        return shapes.size();
    }

    static class ShapeViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ShapeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.optionIcon);
            name = itemView.findViewById(R.id.optionName);
        }
    }
}
