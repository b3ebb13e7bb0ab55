/*
 * Binds the multi_card layout, a ConstraintLayout holding two cards with circular progress
 * indicators, several frames, three text views, an icon and an action row. inflate creates the
 * tree from R.layout.multi_card and passes its root to bind, which checks fifteen child IDs one
 * after another and either returns a binding with every field set or throws naming the first ID
 * that was absent. The root itself fills two of the fields.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;


/**
 * Every public field is final and set once in the constructor, so a binding reflects the tree at
 * bind time; views added or replaced later are not picked up.
 */
public final class MultiCardBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final FrameLayout topFrame;

    public final FrameLayout middleFrame;

    public final CircularProgressIndicator primaryProgress;

    /**
     * Not looked up by ID: bind passes the root ConstraintLayout here, so contentLayout and
     * getRoot() return the same object.
     */
    public final ConstraintLayout contentLayout;

    public final MaterialTextView titleText;

    public final FrameLayout bottomFrame;

    public final MaterialCardView primaryCard;

    public final AppCompatImageView iconImage;

    public final LinearLayoutCompat actionRow;

    public final MaterialTextView subtitleText;

    public final FrameLayout footerFrame;

    public final MaterialCardView secondaryCard;

    public final CircularProgressIndicator secondaryProgress;

    public final MaterialTextView statusText;

    public final FrameLayout overlayFrame;

    public final FrameLayout emptyFrame;

    /**
     * Parameters are positional and many share a type (six FrameLayouts, three MaterialTextViews,
     * two cards, two progress indicators), so a reordering here or at the call in bind compiles
     * but wires views to the wrong fields.
     */
    private MultiCardBinding(ConstraintLayout rootView, FrameLayout topFrame,
            FrameLayout middleFrame, CircularProgressIndicator primaryProgress,
            ConstraintLayout contentLayout, MaterialTextView titleText, FrameLayout bottomFrame,
            MaterialCardView primaryCard, AppCompatImageView iconImage, LinearLayoutCompat actionRow,
            MaterialTextView subtitleText, FrameLayout footerFrame, MaterialCardView secondaryCard,
            CircularProgressIndicator secondaryProgress, MaterialTextView statusText,
            FrameLayout overlayFrame, FrameLayout emptyFrame) {
        this.rootView = rootView;
        this.topFrame = topFrame;
        this.middleFrame = middleFrame;
        this.primaryProgress = primaryProgress;
        this.contentLayout = contentLayout;
        this.titleText = titleText;
        this.bottomFrame = bottomFrame;
        this.primaryCard = primaryCard;
        this.iconImage = iconImage;
        this.actionRow = actionRow;
        this.subtitleText = subtitleText;
        this.footerFrame = footerFrame;
        this.secondaryCard = secondaryCard;
        this.secondaryProgress = secondaryProgress;
        this.statusText = statusText;
        this.overlayFrame = overlayFrame;
        this.emptyFrame = emptyFrame;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, so callers can use
     * constraint-specific APIs without casting.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without attaching so parent supplies layout params, then attaches only when
     * attachToParent is true; with attachToParent true and a null parent, addView throws
     * NullPointerException.
     */
    public static MultiCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.multi_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind throws if the inflated layout lacks any required ID, so a layout out of step with
        // these fields fails here rather than when a field is first used.
        return bind(root);
    }

    /**
     * Lookups run in a fixed order from topFrame to emptyFrame and only the first missing ID is
     * reported: a layout lacking both iconImage and statusText reports iconImage, and statusText
     * shows up only once iconImage exists.
     */
    public static MultiCardBinding bind(View rootView) {
        // Declared outside the labeled block so the code after it can still read the ID that
        // failed.
        int id;
        // Every break here leaves the block and skips the return, landing on the exception below;
        // only a chain where every view is found returns.
        missingId: {
            id = R.id.topFrame;
            FrameLayout topFrame = ViewBindings.findChildViewById(rootView, id);
            if (topFrame != null) {
                id = R.id.middleFrame;
                FrameLayout middleFrame = ViewBindings.findChildViewById(rootView, id);
                if (middleFrame != null) {
                    id = R.id.primaryProgress;
                    CircularProgressIndicator primaryProgress = ViewBindings.findChildViewById(rootView, id);
                    if (primaryProgress != null) {
                        // No lookup for contentLayout sits between primaryProgress and titleText
                        // because that field is taken from the root rather than found by ID.
                        id = R.id.titleText;
                        MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
                        if (titleText != null) {
                            id = R.id.bottomFrame;
                            FrameLayout bottomFrame = ViewBindings.findChildViewById(rootView, id);
                            if (bottomFrame != null) {
                                id = R.id.primaryCard;
                                MaterialCardView primaryCard = ViewBindings.findChildViewById(rootView, id);
                                if (primaryCard != null) {
                                    id = R.id.iconImage;
                                    AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
                                    if (iconImage != null) {
                                        id = R.id.actionRow;
                                        LinearLayoutCompat actionRow = ViewBindings.findChildViewById(rootView, id);
                                        if (actionRow != null) {
                                            id = R.id.subtitleText;
                                            MaterialTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                                            if (subtitleText != null) {
                                                id = R.id.footerFrame;
                                                FrameLayout footerFrame = ViewBindings.findChildViewById(rootView, id);
                                                if (footerFrame != null) {
                                                    id = R.id.secondaryCard;
                                                    MaterialCardView secondaryCard = ViewBindings.findChildViewById(rootView, id);
                                                    if (secondaryCard != null) {
                                                        id = R.id.secondaryProgress;
                                                        CircularProgressIndicator secondaryProgress = ViewBindings.findChildViewById(rootView, id);
                                                        if (secondaryProgress != null) {
                                                            id = R.id.statusText;
                                                            MaterialTextView statusText = ViewBindings.findChildViewById(rootView, id);
                                                            if (statusText != null) {
                                                                id = R.id.overlayFrame;
                                                                FrameLayout overlayFrame = ViewBindings.findChildViewById(rootView, id);
                                                                if (overlayFrame != null) {
                                                                    id = R.id.emptyFrame;
                                                                    FrameLayout emptyFrame = ViewBindings.findChildViewById(rootView, id);
                                                                    if (emptyFrame != null) {
                                                                        // rootView is cast twice, once for the root and once
                                                                        // for contentLayout; a root that is not a
                                                                        // ConstraintLayout passes every lookup and then
                                                                        // fails here with ClassCastException.
                                                                        return new MultiCardBinding((ConstraintLayout) rootView, topFrame, middleFrame, primaryProgress, (ConstraintLayout) rootView, titleText, bottomFrame, primaryCard, iconImage, actionRow, subtitleText, footerFrame, secondaryCard, secondaryProgress, statusText, overlayFrame, emptyFrame);
                                                                    }
                                                                    // Reached when emptyFrame, the last lookup, is
                                                                    // missing; id then still equals R.id.emptyFrame.
                                                                    break missingId;
                                                                }
                                                                break missingId;
                                                            }
                                                            break missingId;
                                                        }
                                                        break missingId;
                                                    }
                                                    break missingId;
                                                }
                                                break missingId;
                                            }
                                            break missingId;
                                        }
                                        break missingId;
                                    }
                                    break missingId;
                                }
                                break missingId;
                            }
                            break missingId;
                        }
                        break missingId;
                    }
                    break missingId;
                }
                // Reached when middleFrame is missing; if topFrame itself is missing, no break
                // runs and control falls out of the block to the same throw with id still
                // R.id.topFrame.
                break missingId;
            }
        }
        // getResourceName converts the integer ID into its resource name so the message identifies
        // the view, not just a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means no caller ever receives a partly bound
        // MultiCardBinding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
