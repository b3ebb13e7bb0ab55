/*
 * Gives typed fields for the views of the detail_info layout, so callers need no lookups of their
 * own. inflate builds the layout and passes its root to bind. bind finds each required child by id
 * in a fixed order. It then either returns a binding holding all of them or throws, naming the
 * first id it could not find. The root must be a ConstraintLayout; it is exposed through getRoot
 * and also as contentLayout, and every field is final and set once.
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

public final class DetailInfoBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialTextView titleTextView;

  @NonNull public final MaterialTextView durationTextView;

  @NonNull public final ImageFilterView imageView;

  /**
   * This is the same object as the root, set in bind by a cast rather than by an id lookup.
   */
  @NonNull public final ConstraintLayout contentLayout;

  @NonNull public final MaterialTextView gifTextView;

  @NonNull public final MaterialTextView sampleTextView;

  @NonNull public final MaterialTextView selectionCountTextView;

  private DetailInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView titleTextView, @NonNull MaterialTextView durationTextView,
      @NonNull ImageFilterView imageView, @NonNull ConstraintLayout contentLayout,
      @NonNull MaterialTextView gifTextView, @NonNull MaterialTextView sampleTextView,
      @NonNull MaterialTextView selectionCountTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.durationTextView = durationTextView;
    this.imageView = imageView;
    this.contentLayout = contentLayout;
    this.gifTextView = gifTextView;
    this.sampleTextView = sampleTextView;
    this.selectionCountTextView = selectionCountTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only supplies layout params and the root
    // is not added yet; attaching happens just below, and only when asked. Passing attachToParent
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.detail_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailInfoBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.titleTextView;
      // Each found view is kept in a local, and nothing is stored until every lookup has passed,
      // so a failure never leaves a partly filled binding.
      MaterialTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.durationTextView;
      MaterialTextView durationTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationTextView == null) {
        break missingId;
      }

      // imageView is looked up by the image id, so an error names that id.
      id = R.id.image;
      ImageFilterView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // This is a cast, not a lookup. A root that is not a ConstraintLayout throws
      // ClassCastException here, but only after the first three lookups have succeeded.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.gifTextView;
      MaterialTextView gifTextView = ViewBindings.findChildViewById(rootView, id);
      if (gifTextView == null) {
        break missingId;
      }

      // sampleTextView comes from the secondaryText id and selectionCountTextView from the primaryText id, so
      // errors and layout edits follow those ids, not the field names.
      id = R.id.secondaryText;
      MaterialTextView sampleTextView = ViewBindings.findChildViewById(rootView, id);
      if (sampleTextView == null) {
        break missingId;
      }

      id = R.id.primaryText;
      MaterialTextView selectionCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountTextView == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so rootView and contentLayout hold the same
      // instance.
      return new DetailInfoBinding((ConstraintLayout) rootView, titleTextView, durationTextView, imageView,
          contentLayout, gifTextView, sampleTextView, selectionCountTextView);
    }
    // This is reached only through a break, so id holds the last id tried. For example, if
    // titleTextView is found but durationTextView is not, the message ends with the full resource
    // name of durationTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
