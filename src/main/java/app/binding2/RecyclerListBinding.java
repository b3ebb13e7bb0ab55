/*
 * Binds the recycler_list layout, whose root is itself a RecyclerView; inflate creates it and bind
 * wraps it without any child lookup.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;


public final class RecyclerListBinding implements ViewBinding {
    private final RecyclerView rootView;

    public final RecyclerView recyclerView;

    private RecyclerListBinding(RecyclerView rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView getRoot() {
        return rootView;
    }

    public static RecyclerListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.recycler_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Both fields get the same object, the root cast to RecyclerView. A null root throws
     * NullPointerException with message "rootView"; any other root that is not a RecyclerView
     * throws ClassCastException at the cast.
     */
    public static RecyclerListBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        RecyclerView recyclerView = (RecyclerView) rootView;
        return new RecyclerListBinding((RecyclerView) rootView, recyclerView);
    }
}
