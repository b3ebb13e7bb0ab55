/*
 * Holds the views of the fragment_container layout, looked up once by id, so BaseBindingFragment
 * can reach the content frame, the two overlay containers and the card as fields. inflate builds
 * it, and getRoot returns the layout's root frame.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.galdafen.cropvideos.R;

/**
 * The frame that app.ui.BaseBindingFragment puts around a fragment's own binding: the content
 * frame, and over it the empty-list and permission containers and the "powered by" card.
 */
public final class ContainerBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final FrameLayout contentFrame;

    public final FrameLayout emptyMediaContainer;

    public final FrameLayout permissionContainer;

    public final CardView poweredByCardView;

    public final ImageView poweredByImageView;

    private ContainerBinding(FrameLayout rootView, FrameLayout contentFrame, FrameLayout emptyMediaContainer,
            FrameLayout permissionContainer, CardView poweredByCardView, ImageView poweredByImageView) {
        this.rootView = rootView;
        this.contentFrame = contentFrame;
        this.emptyMediaContainer = emptyMediaContainer;
        this.permissionContainer = permissionContainer;
        this.poweredByCardView = poweredByCardView;
        this.poweredByImageView = poweredByImageView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without attaching, then adds the root itself when attachToParent is set. parent may
     * be null only when attachToParent is false; with true and a null parent, the addView call
     * throws.
     */
    public static ContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast needs the layout's root to be a FrameLayout. Any id missing from the layout
        // leaves its field null.
        return new ContainerBinding((FrameLayout) root, root.findViewById(R.id.contentFrame),
                root.findViewById(R.id.emptyMediaContainer), root.findViewById(R.id.permissionContainer),
                root.findViewById(R.id.poweredByCardView), root.findViewById(R.id.poweredByImageView));
    }
}
