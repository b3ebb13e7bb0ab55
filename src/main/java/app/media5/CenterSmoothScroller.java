/*
 * Smooth-scrolls a RecyclerView target so its center lines up with the center of the visible box,
 * at a speed tied to screen density.
 */
package app.media5;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller {

    public CenterSmoothScroller(Context context) {
        super(context);
    }

    /**
     * Ignores snapPreference and returns the gap between the two centers. For example, box 0..1000
     * (center 500) and view 800..900 (center 850) give -350.
     */
    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // Scroll to center
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }

    /**
     * At 400 dpi this is 0.25 ms per pixel, so 1000 px takes about 250 ms.
     */
    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Time to scroll one pixel, scaled by screen density
        return 100f / displayMetrics.densityDpi;
    }
}
