package app.media5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public abstract class FlingScrollView extends HorizontalScrollView {

    private FlingListener flingListener;

    private int lastScrollX;
    /**
     * For example, readings of 20, 300, 450 and 450 cause three reschedules and then onSettled.
     * lastScrollX carries over from the previous fling, so the first reading is compared with that
     * old value.
     */
    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            int dx = getScrollX();
            if (lastScrollX - dx == 0) {
                flingListener.onSettled();
                // Removes any other queued copy of this task, for example from a second fling, so
                // one settle stops all polling.
                removeCallbacks(settleTask);
            } else {
                lastScrollX = getScrollX();
                postDelayed(settleTask, 100);
            }
        }
    };

    public interface FlingListener {
        void onFling();

        void onSettled();
    }

    public FlingScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        // Without a listener, no polling starts.
        if (flingListener != null) {
            flingListener.onFling();
            post(settleTask);
        }
    }

    public FlingListener getOnFlingListener() {
        return flingListener;
    }

    public void setOnFlingListener(FlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public FlingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
