/*
 * Handles editor actions on the search field: on the Enter key or the Done action, it shows the
 * field's current text in a short toast.
 */
package com.galdafen.musicgallery.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final MusicGalleryActivity activity;
    public SearchEditorActionListener(MusicGalleryActivity activity) {
        this.activity = activity;
    }
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // event is null for soft-keyboard actions, hence the null check before reading the key
        // code.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
            Toast.makeText(activity, MusicGalleryActivity.getSearchField(activity).getText().toString(), Toast.LENGTH_SHORT).show();
        // Returning false leaves default handling in place, such as hiding the keyboard on Done.
        return false;
    }
}
