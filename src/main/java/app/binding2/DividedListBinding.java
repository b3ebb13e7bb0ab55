/*
 * Binds the divided_list layout, which has an action button and a list set between two dividers
 * under a ConstraintLayout root. inflate builds the view tree and hands it to bind. bind requires
 * all four children and throws, naming the first id it finds missing.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;

public final class DividedListBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialButton actionButton;

  /**
   * This is looked up under the plain divider id, not under a topDivider id, so layout edits must
   * keep that id on the upper divider.
   */
  @NonNull public final MaterialDivider topDivider;

  @NonNull public final RecyclerView itemList;

  @NonNull public final MaterialDivider bottomDivider;

  private DividedListBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton actionButton, @NonNull MaterialDivider topDivider,
      @NonNull RecyclerView itemList, @NonNull MaterialDivider bottomDivider) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.topDivider = topDivider;
    this.itemList = itemList;
    this.bottomDivider = bottomDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DividedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params. The addView below attaches
    // the root on request and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.divided_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DividedListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.actionButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // topDivider is found through the divider id, while the other divider has its own
      // bottomDivider id. Both fields are MaterialDivider, so swapping the two ids in the layout
      // would silently swap the fields.
      id = R.id.divider;
      MaterialDivider topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.itemList;
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.bottomDivider;
      MaterialDivider bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      // The root is not checked by id. A root that is not a ConstraintLayout throws
      // ClassCastException here, after all four lookups pass.
      return new DividedListBinding((ConstraintLayout) rootView, actionButton, topDivider,
          itemList, bottomDivider);
    }
    // id still holds the id whose lookup returned null. For example, it holds itemList when the
    // action button and top divider were found but the list was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
