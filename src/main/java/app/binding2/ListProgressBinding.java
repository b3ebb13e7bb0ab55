package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * All four fields are required children. The ConstraintLayout root is only their container.
 */
public final class ListProgressBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final FrameLayout headerFrame;

    public final FrameLayout footerFrame;

    public final LinearProgressIndicator loadingIndicator;

    public final RecyclerView recyclerList;

    private ListProgressBinding(ConstraintLayout rootView, FrameLayout headerFrame,
            FrameLayout footerFrame, LinearProgressIndicator loadingIndicator,
            RecyclerView recyclerList) {
        this.rootView = rootView;
        this.headerFrame = headerFrame;
        this.footerFrame = footerFrame;
        this.loadingIndicator = loadingIndicator;
        this.recyclerList = recyclerList;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ListProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates detached so the parent's layout params apply; a null parent with attachToParent
        // true throws.
        View root = inflater.inflate(LayoutIds.listProgress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run headerFrame, footerFrame, loadingIndicator, recyclerList, and the first null one
     * is named in the exception.
     */
    public static ListProgressBinding bind(View rootView) {
        int id;
        missingId: {
            // headerFrame and footerFrame use ViewIds.upperFrame and ViewIds.lowerFrame, the same
            // IDs ProgressLayoutBinding binds to trailingFrame and bottomFrame.
            id = ViewIds.upperFrame;
            FrameLayout headerFrame = ViewBindings.findChildViewById(rootView, id);
            if (headerFrame != null) {
                id = ViewIds.lowerFrame;
                FrameLayout footerFrame = ViewBindings.findChildViewById(rootView, id);
                if (footerFrame != null) {
                    id = ViewIds.loadingIndicator;
                    LinearProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
                    if (loadingIndicator != null) {
                        id = ViewIds.recyclerList;
                        RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
                        if (recyclerList != null) {
                            // Throws ClassCastException if the root is not a ConstraintLayout.
                            return new ListProgressBinding((ConstraintLayout) rootView, headerFrame, footerFrame, loadingIndicator, recyclerList);
                        }
                        break missingId;
                    }
                    break missingId;
                }
                break missingId;
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
