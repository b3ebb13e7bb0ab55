/*
 * Common contract for every ad format, so the dispatcher can load, show and query each one the
 * same way.
 */
package ads;

import android.content.Context;
import android.view.View;


public interface AdProvider {

    void load(Context context, View viewContainer, AdCallback callback);

    void show(Context context, View viewContainer, AdCallback callback);

    boolean isAdLoaded();
}
