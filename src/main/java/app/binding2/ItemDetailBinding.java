/*
 * Gives typed access to the seven child views of the item_detail layout, plus its root. inflate
 * creates the tree against an optional parent and passes the root to bind. bind resolves the
 * children by id in declaration order and stops at the first gap. DetailInfoBinding reads the same
 * ids, so changing shared ids such as image, secondaryText or primaryText affects both bindings.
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

/**
 * Binding for the item detail layout. Every view is required, and the ConstraintLayout root
 * doubles as rootConstraintLayout.
 */
public final class ItemDetailBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialTextView titleTextView;

  @NonNull public final MaterialTextView durationTextView;

  @NonNull public final ImageFilterView imageView;

  /**
   * This is set from the root by a cast in bind, never from an id lookup, so it is the same object
   * getRoot returns.
   */
  @NonNull public final ConstraintLayout rootConstraintLayout;

  @NonNull public final MaterialTextView gifTextView;

  @NonNull public final MaterialTextView sampleTextView;

  @NonNull public final MaterialTextView selectionCountTextView;

  private ItemDetailBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView titleTextView,
      @NonNull MaterialTextView durationTextView, @NonNull ImageFilterView imageView,
      @NonNull ConstraintLayout rootConstraintLayout, @NonNull MaterialTextView gifTextView,
      @NonNull MaterialTextView sampleTextView, @NonNull MaterialTextView selectionCountTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.durationTextView = durationTextView;
    this.imageView = imageView;
    this.rootConstraintLayout = rootConstraintLayout;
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
  public static ItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply layout params only. Attachment
    // happens below when requested, and a null parent there throws NullPointerException.
    View root = inflater.inflate(R.layout.item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.titleTextView;
      // Found views are held in locals, and nothing is stored until every lookup has passed, so a
      // failure leaves no partly filled binding.
      MaterialTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.durationTextView;
      MaterialTextView durationTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationTextView == null) {
        break missingId;
      }

      // imageView is found under the image id, so that id is what an error names.
      id = R.id.image;
      ImageFilterView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // rootConstraintLayout is the root and is not looked up. A root of another type throws
      // ClassCastException here.
      ConstraintLayout rootConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.gifTextView;
      MaterialTextView gifTextView = ViewBindings.findChildViewById(rootView, id);
      if (gifTextView == null) {
        break missingId;
      }

      // sampleTextView reads the secondaryText id and selectionCountTextView the primaryText id.
      id = R.id.secondaryText;
      MaterialTextView sampleTextView = ViewBindings.findChildViewById(rootView, id);
      if (sampleTextView == null) {
        break missingId;
      }

      id = R.id.primaryText;
      // selectionCountTextView is the last lookup, so its id is reported only when all earlier
      // views were found.
      MaterialTextView selectionCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountTextView == null) {
        break missingId;
      }

      // rootView is cast a second time for the rootView field. This cannot fail, because the same
      // cast already succeeded above.
      return new ItemDetailBinding((ConstraintLayout) rootView, titleTextView, durationTextView, imageView,
          rootConstraintLayout, gifTextView, sampleTextView, selectionCountTextView);
    }
    // For example, if durationTextView is absent, the break leaves id at that value and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
