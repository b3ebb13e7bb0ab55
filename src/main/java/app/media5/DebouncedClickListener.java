package app.media5;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    public static long lastClickTime = 0;

    public boolean isClickAllowed() {
        // Every call resets the timestamp, allowed or not, so taps 300 ms apart keep being refused
        // until a 500 ms gap occurs.
        boolean allowed = SystemClock.elapsedRealtime() - lastClickTime >= 500;
        lastClickTime = SystemClock.elapsedRealtime();
        return allowed;
    }
}
