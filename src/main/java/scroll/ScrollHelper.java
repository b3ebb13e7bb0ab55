package scroll;

import android.widget.HorizontalScrollView;

public final class ScrollHelper {

    private ScrollHelper() {
    }

    /** Ends a running fling or smooth scroll where it is. */
    public static void stopScroll(HorizontalScrollView scrollView) {
        scrollView.smoothScrollBy(0, 0);
    }
}
