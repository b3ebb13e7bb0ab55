/*
 * Adds spacing around the items of a RecyclerView. getItemOffsets reads the item's adapter
 * position and the total item count and passes them to applyOffsets. applyOffsets chooses a
 * horizontal, vertical or grid rule from the orientation.
 */
package blur;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

  private final int spacing;
  /**
   * Not final, because an orientation of -1 is replaced by the detected one on first use and then
   * kept.
   */
  private int orientation;

  public SpacingDecoration(int spacing, int orientation) {
    this.spacing = spacing;
    this.orientation = orientation;

  }

  // detect orientation: 0 horizontal, 1 vertical, 2 grid

  private int resolveOrientation(RecyclerView.LayoutManager lm) {
    if (lm instanceof GridLayoutManager) return 2;
    return lm.canScrollHorizontally() ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
  }


  private void applyOffsets(Rect outRect, RecyclerView.LayoutManager lm, int position, int itemCount) {
    if (orientation == -1) {
      orientation = resolveOrientation(lm);
    }
    switch (orientation) {
      case RecyclerView.HORIZONTAL:
        // In a horizontal row the first item gets half spacing on the left and every other item
        // gets full spacing; only the last item also gets spacing on the right.
        outRect.left = position == 0 ? spacing / 2 : spacing;
        outRect.right = position == itemCount - 1 ? this.spacing : 0;
        break;

      case RecyclerView.VERTICAL:
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.top = spacing;
        // Each item gets spacing on three sides, and only the last one also gets bottom spacing,
        // so gaps between items are not doubled.
        outRect.bottom = (position == itemCount - 1) ? spacing : 0;
        break;

      case 2:
        // If grid mode is set but the layout manager is not a grid, no offset is set.
        if (!(lm instanceof GridLayoutManager)) return;
        int spanCount = ((GridLayoutManager) lm).getSpanCount();
        // The row count rounds up: 7 items in 3 spans give 2 full rows plus 1 for the remainder,
        // so 3.
        int rows = itemCount / spanCount;

        if (itemCount % spanCount != 0) {
          rows++;
        }
        outRect.left = spacing;
        outRect.right = position % spanCount == spanCount - 1 ? this.spacing : 0;
        outRect.top = spacing;
        // With 7 items and 3 spans, position 5 gets right spacing as the last column, and position
        // 6 gets bottom spacing because it sits in row 2, the last row.
        outRect.bottom = position / spanCount == rows - 1 ? this.spacing : 0;
        break;
    }
  }

  @Override
  public void getItemOffsets(
          Rect outRect,
          View view,
          RecyclerView parent,
          RecyclerView.State state) {

    int position = parent.getChildViewHolder(view).getAdapterPosition();
    int itemCount = state.getItemCount();
    applyOffsets(outRect, parent.getLayoutManager(), position, itemCount);
  }
}
