/*
 * Receives the drawable to show when a load starts, fails or clears.
 */
package target;

import android.graphics.drawable.Drawable;

public interface DrawableTarget {
    void onLoadStarted(Drawable drawable);

    void onLoadFailed(Drawable drawable);

    void onLoadCleared(Drawable drawable);
}
