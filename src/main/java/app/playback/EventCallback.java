/*
 * Single callback receiving a named event with a status code, payload and extra Bundle.
 */
package app.playback;

import android.os.Bundle;

public interface EventCallback {
    void onEvent(String event, int status, Object data, Bundle extra);
}
