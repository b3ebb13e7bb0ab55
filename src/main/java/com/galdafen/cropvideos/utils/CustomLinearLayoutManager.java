/*
 * A linear layout manager whose programmatic smooth scrolls run at a fixed, density-scaled pace.
 * Each smoothScrollToPosition call builds a fresh LinearSmoothScroller aimed at the requested
 * position and starts it at once.
 */
package com.galdafen.cropvideos.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }


    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }



    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Initialize custom LinearSmoothScroller.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // The return value is milliseconds per pixel, so larger values scroll slower. At 440
            // dpi, 40 / 440 ≈ 0.091 ms per pixel, so a 1000 px scroll takes about 91 ms.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Change the returned speed here to adjust the scroll speed.
                return 40f / displayMetrics.densityDpi;
            }

            // This adds nothing to the inherited direction calculation.
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }
        };
        // The state argument is not read, so only the target position drives this scroll.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
