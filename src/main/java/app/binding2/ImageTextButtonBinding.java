/*
 * Binds the image_text_button layout: an icon, an action button and two text views under a
 * ConstraintLayout root. inflate creates the tree, and bind fills the four fields from ids in a
 * fixed order. Because of that order, the first absent id is the one reported in the error.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class ImageTextButtonBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final AppCompatImageView iconImage;

  @NonNull public final MaterialButton actionButton;

  @NonNull public final MaterialTextView titleText;

  @NonNull public final MaterialTextView subtitleText;

  private ImageTextButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView iconImage, @NonNull MaterialButton actionButton,
      @NonNull MaterialTextView titleText, @NonNull MaterialTextView subtitleText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.actionButton = actionButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only shapes the layout params. Attaching is left to the
    // branch below, which throws NullPointerException if attachToParent is true and parent is
    // null.
    View root = inflater.inflate(R.layout.image_text_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextButtonBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.iconImage;
      // A view of another class under iconImage fails with ClassCastException at this assignment,
      // not with the missing-view message.
      AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      // actionButton is resolved through the primaryButton id. The id, not the field name, is what
      // must exist in the layout.
      id = R.id.primaryButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // titleText comes from detailText and subtitleText comes from primaryText. Both are
      // MaterialTextView, so swapping these ids in the layout would swap the fields without any
      // error.
      id = R.id.detailText;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.primaryText;
      MaterialTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only once all four children have been found.
      return new ImageTextButtonBinding((ConstraintLayout) rootView, iconImage, actionButton,
          titleText, subtitleText);
    }
    // For example, a layout with the icon and button but no detailText leaves id at detailText,
    // and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
