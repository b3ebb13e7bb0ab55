/*
 * Gives typed access to the list_progress layout: two frames, a linear progress indicator, a
 * RecyclerView and a permission error text. inflate creates the tree and passes it to bind, which
 * looks up all five children in a fixed order and either builds the binding or throws naming the
 * first ID it could not find.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;


public final class ListProgressBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    /**
     * Holds the view found under R.id.upperFrame, not an ID named after this field.
     */
    public final FrameLayout mediaListContainer;

    public final FrameLayout footerFrame;

    /**
     * Filled from R.id.loadingIndicator.
     */
    public final LinearProgressIndicator tabProgressIndicator;

    /**
     * Filled from R.id.recyclerList.
     */
    public final RecyclerView tabRecyclerView;

    public final TextView partialPermissionErrorTextView;

    private ListProgressBinding(ConstraintLayout rootView, FrameLayout mediaListContainer,
            FrameLayout footerFrame, LinearProgressIndicator tabProgressIndicator,
            RecyclerView tabRecyclerView, TextView partialPermissionErrorTextView) {
        this.rootView = rootView;
        this.mediaListContainer = mediaListContainer;
        this.footerFrame = footerFrame;
        this.tabProgressIndicator = tabProgressIndicator;
        this.tabRecyclerView = tabRecyclerView;
        this.partialPermissionErrorTextView = partialPermissionErrorTextView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating with attachToRoot false lets parent shape the layout params while attaching stays
     * under the caller's flag; attachToParent true with a null parent throws at addView.
     */
    public static ListProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup sets id before searching, so a break leaves id on the missing view; if
     * R.id.recyclerList is absent the chain stops there and partialPermissionErrorTextView is
     * never checked.
     */
    public static ListProgressBinding bind(View rootView) {
        int id;
        missingId: {
            // headerFrame and footerFrame use R.id.upperFrame and R.id.lowerFrame, the same
            // IDs ProgressLayoutBinding binds to trailingFrame and bottomFrame.
            id = R.id.upperFrame;
            FrameLayout headerFrame = ViewBindings.findChildViewById(rootView, id);
            if (headerFrame != null) {
                id = R.id.lowerFrame;
                FrameLayout footerFrame = ViewBindings.findChildViewById(rootView, id);
                if (footerFrame != null) {
                    id = R.id.loadingIndicator;
                    LinearProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
                    if (loadingIndicator != null) {
                        id = R.id.recyclerList;
                        RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
                        if (recyclerList != null) {
                            id = R.id.partialPermissionErrorTextView;
                            TextView partialPermissionErrorTextView = ViewBindings.findChildViewById(rootView, id);
                            if (partialPermissionErrorTextView != null) {
                                // Arguments are positional: headerFrame becomes mediaListContainer
                                // and loadingIndicator becomes tabProgressIndicator, and the two
                                // FrameLayouts share a type, so swapping them still compiles. A
                                // root that is not a ConstraintLayout passes every lookup and
                                // fails here with ClassCastException.
                                return new ListProgressBinding((ConstraintLayout) rootView, headerFrame, footerFrame, loadingIndicator, recyclerList, partialPermissionErrorTextView);
                            }
                            break missingId;
                        }
                        break missingId;
                    }
                    break missingId;
                }
                // Reached when footerFrame is missing; a missing headerFrame skips every break and
                // falls out of the block with id still R.id.upperFrame.
                break missingId;
            }
        }
        // getResourceName turns the integer ID into its resource name so the message identifies
        // the view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
