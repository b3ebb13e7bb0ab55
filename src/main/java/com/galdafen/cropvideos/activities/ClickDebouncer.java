package com.galdafen.cropvideos.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

// Drops clicks that follow the previous one within 500 ms and blocks every
// debounced click until the shared flag is reset 500 ms later.
abstract class ClickDebouncer implements View.OnClickListener {
    private long lastClickTime;
    public static boolean busy = false;


    private static void resetBusy() {
        busy = false;
    }

    public abstract void onDebouncedClick(View view);


    private void scheduleReset() {
        // The reset clears the shared flag for every instance, whichever one set it.
        new Handler(Looper.getMainLooper()).postDelayed(ClickDebouncer::resetBusy, 500);
    }

    @Override
    public final void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        // Updated even for dropped clicks, so with taps 400 ms apart every tap after the first is
        // dropped.
        long timeSinceLalt = currentTime - lastClickTime;
        lastClickTime = currentTime;

        if (timeSinceLalt <= 500) {
            return;
        }

        if (!busy) {
            busy = true;
            scheduleReset();
            onDebouncedClick(v);
        }
    }
}
