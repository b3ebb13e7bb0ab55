/*
 * Wraps the image_text layout so callers reach its image and text views as typed fields instead of
 * looking them up. inflate builds the view tree and hands it to bind, which finds both children by
 * ID, and the private constructor only receives views that bind has already found.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;


public final class ImageTextBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final AppCompatImageView imageView;

    public final MaterialTextView textView;

    private ImageTextBinding(ConstraintLayout rootView, AppCompatImageView imageView,
            MaterialTextView textView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot false so parent can still supply layout params, then adds the
     * root only when attachToParent is true; a null parent with attachToParent true throws at
     * addView.
     */
    public static ImageTextBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.image_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ImageTextBinding bind(View rootView) {
        int id;
        // id always holds the ID being searched, so leaving this block keeps the first missing
        // one; with imageView present and textView absent, the message names textView, and with
        // imageView absent control falls out without a break.
        missingId: {
            id = R.id.imageView;
            AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView != null) {
                id = R.id.textView;
                MaterialTextView textView = ViewBindings.findChildViewById(rootView, id);
                if (textView != null) {
                    return new ImageTextBinding((ConstraintLayout) rootView, imageView, textView);
                }
                break missingId;
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
