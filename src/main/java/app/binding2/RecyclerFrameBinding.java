/*
 * Binds the recycler_frame layout, whose FrameLayout root holds a RecyclerView and a permission
 * error text. inflate creates the tree and passes it to bind, which finds both children by ID and
 * builds the binding or throws naming the missing one.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;


public final class RecyclerFrameBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final RecyclerView recyclerView;

    /**
     * Not found by ID: bind passes the root FrameLayout, so contentFrame and getRoot() are the
     * same object.
     */
    public final FrameLayout contentFrame;

    public final TextView partialPermissionErrorTextView;

    private RecyclerFrameBinding(FrameLayout rootView, RecyclerView recyclerView,
            FrameLayout contentFrame, TextView partialPermissionErrorTextView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.contentFrame = contentFrame;
        this.partialPermissionErrorTextView = partialPermissionErrorTextView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so parent can supply layout params, adding the root only when
     * attachToParent is true; a null parent then throws at addView.
     */
    public static RecyclerFrameBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.recycler_frame, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * If recyclerView is missing, the block ends without a break and reaches the exception, which
     * names R.id.recyclerView. A root that is not a FrameLayout throws ClassCastException
     * instead.
     */
    public static RecyclerFrameBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                // If this lookup fails there is no break either; control leaves the block with id
                // set to R.id.partialPermissionErrorTextView, so that name appears in the message.
                id = R.id.partialPermissionErrorTextView;
                TextView partialPermissionErrorTextView = ViewBindings.findChildViewById(rootView, id);
                if (partialPermissionErrorTextView != null) {
                    return new RecyclerFrameBinding((FrameLayout) rootView, recyclerView, (FrameLayout) rootView,
                            partialPermissionErrorTextView);
                }
            }
        }
        // Converts the integer ID into its resource name so the message identifies the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
