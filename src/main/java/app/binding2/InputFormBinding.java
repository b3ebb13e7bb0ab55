/*
 * Binds the input_form layout: a submit button, and a text field with its wrapping
 * TextInputLayout, under a MotionLayout root. bind looks up the three children by id. It exposes
 * the root through getRoot and also as motionContainer.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class InputFormBinding implements ViewBinding {
  @NonNull private final MotionLayout rootView;

  @NonNull public final MaterialButton submitButton;

  @NonNull public final TextInputEditText inputText;

  @NonNull public final TextInputLayout inputLayout;

  /**
   * This is the same instance as rootView, filled in bind by casting the root rather than by an id
   * lookup.
   */
  @NonNull public final MotionLayout motionContainer;

  private InputFormBinding(@NonNull MotionLayout rootView, @NonNull MaterialButton submitButton,
      @NonNull TextInputEditText inputText, @NonNull TextInputLayout inputLayout,
      @NonNull MotionLayout motionContainer) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.inputText = inputText;
    this.inputLayout = inputLayout;
    this.motionContainer = motionContainer;
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but the root is not attached here. The branch below
    // attaches it on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.input_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputFormBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.inputText;
      // The text field and its layout are each searched from the root on their own. Neither lookup
      // depends on where the other view sits in the tree.
      TextInputEditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.inputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      // A root that is not a MotionLayout throws ClassCastException here, after all three lookups
      // have succeeded.
      MotionLayout motionContainer = (MotionLayout) rootView;

      return new InputFormBinding((MotionLayout) rootView, submitButton, inputText, inputLayout,
          motionContainer);
    }
    // This is reached only by a break, with id set to the missing view. For example, a layout
    // lacking inputLayout reports that name even though the button and text field were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
