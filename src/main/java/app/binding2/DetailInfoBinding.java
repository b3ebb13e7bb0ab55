package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

/**
 * Binding for the detail info layout. Its fields, ids and lookup order are the same as
 * ItemDetailBinding's, and the root is also exposed as contentLayout.
 */
public final class DetailInfoBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialTextView nameText;

  @NonNull public final MaterialTextView valueText;

  @NonNull public final ImageFilterView thumbnail;

  @NonNull public final ConstraintLayout contentLayout;

  @NonNull public final MaterialTextView captionText;

  @NonNull public final MaterialTextView footerText;

  @NonNull public final MaterialTextView statusText;

  private DetailInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView nameText, @NonNull MaterialTextView valueText,
      @NonNull ImageFilterView thumbnail, @NonNull ConstraintLayout contentLayout,
      @NonNull MaterialTextView captionText, @NonNull MaterialTextView footerText,
      @NonNull MaterialTextView statusText) {
    this.rootView = rootView;
    this.nameText = nameText;
    this.valueText = valueText;
    this.thumbnail = thumbnail;
    this.contentLayout = contentLayout;
    this.captionText = captionText;
    this.footerText = footerText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, then added to parent only when asked. parent must be non-null
    // in that case.
    View root = inflater.inflate(res.LayoutIds.detailInfo, parent, false);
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
      id = res.ViewIds.nameText;
      MaterialTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = res.ViewIds.valueText;
      MaterialTextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // thumbnail is looked up by the image id, so an error names that id.
      id = res.ViewIds.image;
      ImageFilterView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // Taken from the root without a lookup, so id keeps the image id here. A
      // non-ConstraintLayout root throws ClassCastException at this cast.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = res.ViewIds.captionText;
      MaterialTextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      // footerText comes from the secondaryText id and statusText from the primaryText id, so
      // errors and layout edits follow those ids, not the field names.
      id = res.ViewIds.secondaryText;
      MaterialTextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = res.ViewIds.primaryText;
      MaterialTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new DetailInfoBinding((ConstraintLayout) rootView, nameText, valueText, thumbnail,
          contentLayout, captionText, footerText, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
