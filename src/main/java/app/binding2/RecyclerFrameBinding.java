package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * Only recyclerView is required. contentFrame is the root FrameLayout itself, not a separate
 * child.
 */
public final class RecyclerFrameBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final RecyclerView recyclerView;

    public final FrameLayout contentFrame;

    private RecyclerFrameBinding(FrameLayout rootView, RecyclerView recyclerView,
            FrameLayout contentFrame) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.contentFrame = contentFrame;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static RecyclerFrameBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.recyclerFrame, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * If recyclerView is missing, the block ends without a break and reaches the exception, which
     * names ViewIds.recyclerView. A root that is not a FrameLayout throws ClassCastException
     * instead.
     */
    public static RecyclerFrameBinding bind(View rootView) {
        int id;
        missingId: {
            id = ViewIds.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                return new RecyclerFrameBinding((FrameLayout) rootView, recyclerView, (FrameLayout) rootView);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
