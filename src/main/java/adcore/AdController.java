package adcore;

import android.content.Context;
import android.view.View;

import ads.AdCallback;

/**
 * Loads and shows ads of the format given by type (see AdDispatcher for the types).
 */
public interface AdController {

    void init(Context context);

    void show(Context context, View viewContainer, int type, AdCallback callback);

    void load(Context context, View viewContainer, int type, AdCallback callback);

    boolean isAdLoaded(int type);
}
