/*
 * Feeds a RecyclerView of filter thumbnails and, on a tap, installs the chosen filter on the host
 * fragment's player. Each tap first runs the holder's premium check, which shows or hides the
 * upgrade panel. Then applyFilter stores the filter in the shared VideoEditSession and builds a
 * chain of a crop transform, the item's GL filter and an optional blur, which it sets on the
 * player view. selectedPosition is read by applyFilter, which skips the current selection, and by
 * bindFilter, which highlights it. setFilters swaps the list and the category index that the
 * premium check reads.
 */
package app.filter.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.pojo.FilterViewData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ui2.VideoEditFragment;
import app.ui2.FilterController;

import app.filter.TransformFilter;
import app.filter.FilterChain;

import app.media5.PurchaseGate;
import app.media5.VideoEditSession;

import app.transform.FilterTransformation;

import blur.BlurManager;

public class FilterAdapter extends RecyclerView.Adapter {
    class FilterViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        final TextView nameView;
        ImageView thumbnail;

        FilterViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.filter_thumbnail);
            this.nameView = itemView.findViewById(R.id.text);
            this.container = itemView.findViewById(R.id.frame);
            this.thumbnail.setOnClickListener(view -> onThumbnailClick(itemView, view));
        }

        private void onThumbnailClick(View itemView, View view) {
            handleClick(itemView.getContext(), this.nameView.getText().toString(), getAdapterPosition());
            // Order matters here: applyFilter compares against the previous selectedPosition, so
            // assigning the new one first would make it skip this tap. The full refresh afterwards
            // moves the highlight.
            FilterAdapter.this.applyFilter(getAdapterPosition());
            FilterAdapter.this.selectedPosition = getAdapterPosition();
            // The listener is called without a null check, so setListener must run before any tap.
            FilterAdapter.this.listener.onItemClick(getAdapterPosition(), view);
            FilterAdapter.this.notifyDataSetChanged();
        }

        void bind(FilterViewData data) {
            // Glide applies a FilterTransformation built from the item's filter data to the
            // decoded icon, so each thumbnail previews its own filter. Results are cached both on
            // disk and in memory.
            MultiTransformation<android.graphics.Bitmap> multi = new MultiTransformation<>(new FilterTransformation(data.getFilter().getFilterData()));
            Glide.with(this.thumbnail).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).load(data.getIcon())
                    .apply(RequestOptions.bitmapTransform(multi)).into(this.thumbnail);
            this.nameView.setText(data.getFilter().getFilterName());
        }

        void clearImage() {
            // Cancels any pending load for this view, so a recycled holder does not receive the
            // previous item's icon.
            Glide.with(this.thumbnail).clear(this.thumbnail);
        }

        // Free and "original" filters hide the upgrade panel, locked ones show it
        private void handleClick(Context context, String filterName, int position) {
            // Nothing happens once the purchase check passes. Otherwise a premium callback is
            // registered before the panel is decided, so a purchase completed later can still hide
            // the panel.
            if (!PurchaseGate.checkPurchased(context.getApplicationContext(), false)) {
                ((VideoCropApplication) context.getApplicationContext()).setPremiumCallback(purchased -> onPurchaseChanged(context, purchased));
                // An item counts as free when the current category is in the config list and the
                // position is below computeFreeFilterLimit, or, in any category, when its name
                // contains "original" in any letter case. Example: with a limit of 4 in a listed
                // category, positions 0 to 3 are free.
                if (FilterAdapter.this.isInCategoryList(context, FilterAdapter.this.categoryPosition) && position < FilterAdapter.this.computeFreeFilterLimit(context) || filterName.toLowerCase().contains("original")) {
                    // 0 is View.VISIBLE, so the panel is hidden only when it is showing.
                    if (FilterAdapter.this.controls.getPanel().getVisibility() == 0) {
                        FilterAdapter.this.controls.hidePanel();
                        return;
                    }
                    return;
                }
                FilterAdapter.this.controls.showPanel();
            }
        }

        private void onPurchaseChanged(Context context, boolean purchased) {
            // Hides the panel only when it is visible and the purchase succeeded. The callback
            // then removes itself in either case, so a new tap must register it again.
            if (FilterAdapter.this.controls.getPanel().getVisibility() == 0 && purchased) {
                FilterAdapter.this.controls.hidePanel();
            }
            ((VideoCropApplication) context.getApplicationContext()).setPremiumCallback(null);
        }
    }

    public interface OnFilterItemClickListener {
        void onItemClick(int i, View view);
    }

    /**
     * Weak reference to the host fragment, so the adapter does not keep it alive. Each use
     * re-checks get() because it can be cleared between calls.
     */
    private final WeakReference hostRef;
    private OnFilterItemClickListener listener;
    private ArrayList<FilterViewData> items;
    private final FilterController controls;
    /**
     * Category index given to setFilters and matched against the config's category list in
     * isInCategoryList.
     */
    private int categoryPosition;
    /**
     * Set only while the adapter is attached; setFilters uses it to scroll back to the top.
     */
    private RecyclerView recyclerView;
    /**
     * -1 means no item is highlighted, and applyFilter ignores a tap on the item already at this
     * position.
     */
    private int selectedPosition = -1;

    public FilterAdapter(VideoEditFragment host, FilterController controls) {
        this.hostRef = new WeakReference(host);
        this.controls = controls;
    }

    private int computeFreeFilterLimit(Context context) {
        // Reads the configured free count as a string and adds one, so a value of "3" makes
        // positions 0 to 3 free. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(((VideoCropApplication) context.getApplicationContext()).getAppConfig().getData().getNumberofFreeFilter()) + 1;
    }

    private boolean isInCategoryList(Context context, int itemPosition) {
        // The config holds category indexes as strings, so the index is compared in decimal form.
        // For example, with the list ["0","2"], index 2 matches; duplicate entries only set the
        // flag again.
        String[] categoryPositionList = ((VideoCropApplication) context.getApplicationContext()).getAppConfig().getData().getFilterCategoryPosition();
        boolean list = false;
        for (String s : categoryPositionList) {
            if (s.equals(String.valueOf(itemPosition))) {
                list = true;
            }
        }
        return list;
    }

    private void applyFilter(int position) {
        // Ignores negative positions, such as RecyclerView.NO_POSITION (-1) from an unbound
        // holder, and a repeat tap on the current selection.
        if (this.selectedPosition != position && position >= 0) {
            VideoEditSession.getInstance().setFilter(((FilterViewData) this.items.get(position)).getFilter());
            TransformFilter transformFilter = new TransformFilter();
            // The transform starts at rotation 0, is offset by the crop origin as a fraction of
            // the video size, and is scaled by the crop size as a fraction of the video size. The
            // session rotation is applied last.
            transformFilter.rotate(0.0f);
            transformFilter.skew(VideoEditSession.getInstance().getCropX() / VideoEditSession.getInstance().getVideoWidth(), VideoEditSession.getInstance().getCropY() / VideoEditSession.getInstance().getVideoHeight());
            float scaleX = VideoEditSession.getInstance().getCropWidth() / VideoEditSession.getInstance().getVideoWidth();
            float scaleY = VideoEditSession.getInstance().getCropHeight() / VideoEditSession.getInstance().getVideoHeight();
            // Flips are expressed as a negative scale, so a crop ratio of 0.5 becomes -0.5 when
            // the video is flipped horizontally.
            if (VideoEditSession.getInstance().isFlippedHorizontally()) {
                scaleX *= -1.0f;
            }
            if (VideoEditSession.getInstance().isFlippedVertically()) {
                scaleY *= -1.0f;
            }
            transformFilter.scale(scaleX, scaleY);
            transformFilter.rotate(VideoEditSession.getInstance().getRotation());
            // The chain lists the transform first, the item's GL filter second and the blur last.
            // Blur is added only when it is enabled and the host still provides a context.
            ArrayList filters = new ArrayList<>();
            filters.add(transformFilter);
            filters.add(((FilterViewData) this.items.get(position)).getFilter().getGlFilter());
            if (BlurManager.getInstance().isEnabled()) {
                Context context = this.hostRef != null && this.hostRef.get() != null ? ((VideoEditFragment) this.hostRef.get()).getContext() : null;
                if (context != null) {
                    filters.add(BlurManager.getInstance().createEffect(context));
                }
            }
            // When the play/pause button's tag is "0", the button is clicked programmatically
            // before the new chain is installed.
            if (this.hostRef != null && this.hostRef.get() != null && ((VideoEditFragment) this.hostRef.get()).playPauseButton.getTag().equals("0")) {
                ((VideoEditFragment) this.hostRef.get()).playPauseButton.performClick();
            }
            FilterChain filterChain = new FilterChain(filters);
            // The chain reaches the player only if the host fragment still exists, and onResume is
            // called after setGlFilter.
            if (this.hostRef != null && this.hostRef.get() != null) {
                ((VideoEditFragment) this.hostRef.get()).getPlayerView().setGlFilter(filterChain);
                ((VideoEditFragment) this.hostRef.get()).getPlayerView().onResume();
            }
        }
    }

    public void setListener(OnFilterItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Reports an empty list until setFilters supplies one.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        return position;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFilter((FilterViewHolder) holder, position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((FilterViewHolder) holder);
    }

    public List<FilterViewData> getItems() {
        // Returns a copy, so callers cannot change the adapter's list; call this only after
        // setFilters has run.
        return new ArrayList<>(this.items);
    }

    public void bindFilter(FilterViewHolder holder, int position) {
        holder.bind((FilterViewData) this.items.get(position));
        Context context = holder.itemView.getContext();
        // The selected item gets a green name and a thicker border, and all others get the default
        // color and a thin border. Because both branches set both values, a recycled holder never
        // keeps a stale highlight.
        if (this.selectedPosition != -1 && this.selectedPosition == position) {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.md_green_300));
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.white_thicker_border));
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.bg_color));
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.white_border));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View inflate = layoutInflater.inflate(R.layout.item_compose_filter, parent, false);
        return new FilterViewHolder(inflate);
    }

    public void recycleItem(FilterViewHolder holder) {
        // Runs the base recycling first, then cancels the holder's Glide request.
        super.onViewRecycled(holder);
        holder.clearImage();
    }

    public void resetSelection() {
        // applyFilter runs before selectedPosition becomes 0, so nothing is reapplied when item 0
        // is already selected.
        applyFilter(0);
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    public void setFilters(ArrayList<FilterViewData> filters, int categoryPosition) {
        // The given list is stored, not copied, so the caller's later changes show after the next
        // refresh. selectedPosition keeps its value across the swap.
        this.items = filters;
        this.categoryPosition = categoryPosition;
        // The scroll reset happens only while the adapter is attached to a RecyclerView.
        if (this.recyclerView != null) {
            this.recyclerView.getLayoutManager().scrollToPosition(0);
        }
        notifyDataSetChanged();
    }
}
