package app.media5;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private long lastClickTime;
    public static boolean clickLocked;

    private static void unlockClicks() {
        clickLocked = false;
    }

    private void scheduleUnlock() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> unlockClicks(), 300);
    }

    @Override
    public final void onClick(View v) {
        long curTime = SystemClock.uptimeMillis();
        long elapsedTime = curTime - lastClickTime;
        lastClickTime = curTime;
        // The timestamp has already been updated, so a burst of taps 200 ms apart is ignored until
        // a gap longer than 300 ms.
        if (elapsedTime <= 300) {
            return;
        }
        // Example: listener A is accepted at 1000 and locks clicks. Listener B at 1100 is dropped
        // by the lock even though its own gap is long. The main-thread post unlocks at about 1300.
        if (!clickLocked) {
            clickLocked = true;
            scheduleUnlock();
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
