/*
 * Binds the rationale_dialog layout for the permission prompt. Only the continue button is kept as
 * a field, so the message is not reachable through the binding.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.galdafen.cropvideos.R;

/**
 * The app's own permission prompt (app.ui2.PermissionRationaleDialogFragment): a message and the
 * button that asks for the permission.
 */
public final class RationaleDialogBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button continueButton;

    private RationaleDialogBinding(LinearLayout rootView, Button continueButton) {
        this.rootView = rootView;
        this.continueButton = continueButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached, then adds the root to parent when attachToParent is true, so parent must
     * be non-null in that case. The cast needs a LinearLayout root.
     */
    public static RationaleDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.rationale_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new RationaleDialogBinding((LinearLayout) root, root.findViewById(R.id.continueButton));
    }
}
