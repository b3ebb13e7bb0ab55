/*
 * Text watcher that shows the clear-search button while the search field holds any text and hides
 * it once the field is empty; only onTextChanged acts.
 */
package com.galdafen.musicgallery.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class SearchTextWatcher implements TextWatcher {
    public final MusicGalleryActivity activity;
    public SearchTextWatcher(MusicGalleryActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void afterTextChanged(Editable s) {
    }
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // INVISIBLE, unlike GONE, keeps the button's space, so the layout around it does not shift
        // as it toggles.
        if (s.length() > 0) {
            MusicGalleryActivity.getClearSearchButton(activity).setVisibility(View.VISIBLE);
        } else {
            MusicGalleryActivity.getClearSearchButton(activity).setVisibility(View.INVISIBLE);
        }
    }
}
