/*
 * Builds a one-field AlertDialog that collects a name. The setters store the initial text and
 * optional button listeners and return the builder for chaining. build reads them once, so setters
 * called after build do not affect that dialog. The name reaches the caller only through
 * NameInputListener, and only when it is non-blank after trimming.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.galdafen.cropvideos.R;

import app.listener.NameInputListener;

/**
 * Asks for a name (e.g. of the audio file the extract sheet writes): a text field with the
 * initial name, OK hands a non-blank name to the listener, then the button listeners run.
 */
public class NameDialogBuilder {

    private final Context context;
    private final NameInputListener nameInputListener;
    private String initialName = "";
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public NameDialogBuilder(Context context, NameInputListener nameInputListener) {
        this.context = context;
        this.nameInputListener = nameInputListener;
    }

    public NameDialogBuilder setInitialName(String initialName) {
        this.initialName = initialName;
        return this;
    }

    public NameDialogBuilder setPositiveButton(View.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public NameDialogBuilder setNegativeButton(View.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        EditText input = new EditText(context);
        input.setId(R.id.name_input);
        input.setSingleLine(true);
        input.setText(initialName);
        // Selecting the whole initial name lets the first keystroke replace it.
        input.selectAll();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.name_dialog_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // Whitespace is trimmed, so "  song  " is passed as "song" and "   " is
                    // dropped. The positive listener below runs either way.
                    if (!name.isEmpty()) nameInputListener.onNameEntered(name);
                    // getButton(which) hands the listener the OK button itself as the clicked
                    // view.
                    if (positiveListener != null) positiveListener.onClick(((AlertDialog) dialog).getButton(which));
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Only the caller's listener runs here; the name is never read on cancel.
                    if (negativeListener != null) negativeListener.onClick(((AlertDialog) dialog).getButton(which));
                })
                .create();
    }
}
