/*
 * Binds the item_media_collection layout, whose whole content is one TextView used as a
 * collection's title, so no id lookup is needed.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galdafen.cropvideos.R;

/**
 * A collection (tab) of the video picker: its title.
 */
public final class ItemMediaCollectionBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView title;

    private ItemMediaCollectionBinding(TextView rootView, TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemMediaCollectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_media_collection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The inflated root is itself the title, so rootView and title point at the same view.
        // Setting the title's text changes what getRoot shows.
        return new ItemMediaCollectionBinding((TextView) root, (TextView) root);
    }
}
