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
 * Binding for the summary layout. Its four text fields are all required, and the ConstraintLayout
 * root is also exposed as contentLayout.
 */
public final class SummaryBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final ImageFilterView thumbnail;

  @NonNull public final ConstraintLayout contentLayout;

  @NonNull public final MaterialTextView titleText;

  @NonNull public final MaterialTextView subtitleText;

  @NonNull public final MaterialTextView detailText;

  @NonNull public final MaterialTextView footerText;

  private SummaryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageFilterView thumbnail,
      @NonNull ConstraintLayout contentLayout, @NonNull MaterialTextView titleText,
      @NonNull MaterialTextView subtitleText, @NonNull MaterialTextView detailText,
      @NonNull MaterialTextView footerText) {
    this.rootView = rootView;
    this.thumbnail = thumbnail;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.detailText = detailText;
    this.footerText = footerText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so bind receives it. A true attachToParent with a null parent
    // throws.
    View root = inflater.inflate(res.LayoutIds.summary, parent, false);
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
      // thumbnail uses the image id. A missing thumbnail is reported under that name.
      id = res.ViewIds.image;
      ImageFilterView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // Taken from the root with no lookup, so it cannot be missing. The cast fails with
      // ClassCastException on any other root type.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      // The mapping differs from the field names: titleText comes from captionText, subtitleText
      // from secondaryText, and footerText from primaryText.
      id = res.ViewIds.captionText;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = res.ViewIds.secondaryText;
      MaterialTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = res.ViewIds.detailText;
      MaterialTextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = res.ViewIds.primaryText;
      MaterialTextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      return new SummaryBinding((ConstraintLayout) rootView, thumbnail, contentLayout, titleText,
          subtitleText, detailText, footerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
