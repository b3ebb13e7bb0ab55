/*
 * Binds the summary layout: an image and four text views under a ConstraintLayout root, which is
 * also exposed as contentLayout. bind resolves the children by id in order, and throws naming the
 * first id with no view. Most field names differ from the ids they read, so layout edits must
 * follow the ids.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

public final class SummaryBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final ImageFilterView imageView;

  /**
   * This is the same object as the root, set by a cast in bind.
   */
  @NonNull public final ConstraintLayout contentLayout;

  @NonNull public final MaterialTextView titleTextView;

  @NonNull public final MaterialTextView subtitleTextView;

  @NonNull public final MaterialTextView sampleTextView;

  @NonNull public final MaterialTextView selectionCountTextView;

  private SummaryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageFilterView imageView,
      @NonNull ConstraintLayout contentLayout, @NonNull MaterialTextView titleTextView,
      @NonNull MaterialTextView subtitleTextView, @NonNull MaterialTextView sampleTextView,
      @NonNull MaterialTextView selectionCountTextView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.contentLayout = contentLayout;
    this.titleTextView = titleTextView;
    this.subtitleTextView = subtitleTextView;
    this.sampleTextView = sampleTextView;
    this.selectionCountTextView = selectionCountTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params during inflation. The root is attached below when
    // requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // imageView uses the image id. A missing imageView is reported under that name.
      id = R.id.image;
      ImageFilterView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, once the image
      // lookup has passed but before any text view is checked.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      // The mapping differs from the field names: titleTextView comes from captionText, subtitleTextView
      // from secondaryText, and selectionCountTextView from primaryText.
      id = R.id.captionText;
      MaterialTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.secondaryText;
      MaterialTextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      // sampleTextView is the only text field here whose id matches its name.
      id = R.id.sampleTextView;
      MaterialTextView sampleTextView = ViewBindings.findChildViewById(rootView, id);
      if (sampleTextView == null) {
        break missingId;
      }

      // primaryText also feeds selectionCountTextView in DetailInfoBinding and ItemDetailBinding,
      // so a rename of this id touches all three bindings.
      id = R.id.primaryText;
      MaterialTextView selectionCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountTextView == null) {
        break missingId;
      }

      // All four text views share one type. A layout that swaps captionText and secondaryText
      // still binds, but with the title and subtitle fields exchanged.
      return new SummaryBinding((ConstraintLayout) rootView, imageView, contentLayout, titleTextView,
          subtitleTextView, sampleTextView, selectionCountTextView);
    }
    // For example, with image and captionText present but secondaryText missing, id holds
    // secondaryText and the message names it, even though the field is subtitleTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
