/*
 * Binds the text_frame layout, a single MaterialTextView in a FrameLayout root; inflate and bind
 * work as in the other bindings here.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

public final class TextFrameBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;

  @NonNull public final MaterialTextView messageText;

  private TextFrameBinding(@NonNull FrameLayout rootView, @NonNull MaterialTextView messageText) {
    this.rootView = rootView;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false lets the parent supply layout params only. addView attaches the root when
    // requested and needs a non-null parent.
    View root = inflater.inflate(R.layout.text_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextFrameBinding bind(@NonNull View rootView) {
    // With a single child no labeled block is needed. The check throws directly, naming
    // primaryText, the id that messageText is read from.
    int id = R.id.primaryText;
    MaterialTextView messageText = ViewBindings.findChildViewById(rootView, id);
    if (messageText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root of any type other than FrameLayout throws ClassCastException here.
    return new TextFrameBinding((FrameLayout) rootView, messageText);
  }
}
