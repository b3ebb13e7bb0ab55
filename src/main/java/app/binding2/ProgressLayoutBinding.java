/*
 * Binds the progress_layout layout: a linear progress bar and three frames inside a
 * ConstraintLayout root. inflate creates the tree and passes it to bind, which finds the bar and
 * the frames in order and builds the binding, or throws naming the first ID that was not found.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;


public final class ProgressLayoutBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final LinearProgressIndicator progressBar;

    /**
     * Not found by ID; bind passes the root ConstraintLayout, so nestedLayout and getRoot() are
     * the same object.
     */
    public final ConstraintLayout nestedLayout;

    public final FrameLayout leadingFrame;

    public final FrameLayout trailingFrame;

    public final FrameLayout bottomFrame;

    private ProgressLayoutBinding(ConstraintLayout rootView, LinearProgressIndicator progressBar,
            ConstraintLayout nestedLayout, FrameLayout leadingFrame, FrameLayout trailingFrame,
            FrameLayout bottomFrame) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.nestedLayout = nestedLayout;
        this.leadingFrame = leadingFrame;
        this.trailingFrame = trailingFrame;
        this.bottomFrame = bottomFrame;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so parent can set layout params, then adds the root only if attachToParent
     * is true; a null parent with attachToParent true throws at addView.
     */
    public static ProgressLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.progress_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is reassigned before each lookup and the labeled block is left on the first null, so the
     * message names that view; with progressBar found but leadingFrame missing, it names
     * leadingFrame and the two shared frame IDs are never checked.
     */
    public static ProgressLayoutBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.progressBar;
            LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar != null) {
                id = R.id.leadingFrame;
                FrameLayout leadingFrame = ViewBindings.findChildViewById(rootView, id);
                if (leadingFrame != null) {
                    // trailingFrame is found through R.id.upperFrame and bottomFrame through
                    // R.id.lowerFrame. ListProgressBinding uses the same constants, so renaming
                    // them affects both layouts.
                    id = R.id.upperFrame;
                    FrameLayout trailingFrame = ViewBindings.findChildViewById(rootView, id);
                    if (trailingFrame != null) {
                        id = R.id.lowerFrame;
                        FrameLayout bottomFrame = ViewBindings.findChildViewById(rootView, id);
                        if (bottomFrame != null) {
                            // trailingFrame and bottomFrame are both FrameLayouts passed by
                            // position, so swapping them here still compiles. A root that is not a
                            // ConstraintLayout throws ClassCastException at either cast.
                            return new ProgressLayoutBinding((ConstraintLayout) rootView, progressBar, (ConstraintLayout) rootView, leadingFrame, trailingFrame, bottomFrame);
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
