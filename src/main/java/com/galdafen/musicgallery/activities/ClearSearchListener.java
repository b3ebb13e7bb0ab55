/*
 * Click handler that empties the activity's search field; because the text changes, the activity's
 * text watcher then hides the clear button.
 */
package com.galdafen.musicgallery.activities;

import android.view.View;

public final class ClearSearchListener implements View.OnClickListener {
    public final MusicGalleryActivity activity;
    public ClearSearchListener(MusicGalleryActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View it) {
        MusicGalleryActivity.getSearchField(activity).setText("");
    }
}
