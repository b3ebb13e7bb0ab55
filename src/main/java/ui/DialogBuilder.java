package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdafen.cropvideos.R;

/**
 * Builds and shows the app's confirm dialogs (app.media5.DialogHelper): a title, a message, a
 * positive and an optional negative button, and optionally a "don't ask again" box. A button
 * closes the dialog and then calls its listener with the button; an empty or null title leaves
 * the title or the negative button out.
 */
public class DialogBuilder {
    private final Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private String positiveTitle;
    private String negativeTitle;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private Integer gravity;
    private CheckBox flag;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public void setup() {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(String title) {
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setPositiveButton(String title, View.OnClickListener listener) {
        positiveTitle = title;
        positiveListener = listener;
    }

    public void setNegativeButton(String title, View.OnClickListener listener) {
        negativeTitle = title;
        negativeListener = listener;
    }

    /**
     * Gravity of the message text.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Shows the "don't ask again" box when show is true; the listener gets the box on each tap.
     */
    public void setFlag(boolean show, View.OnClickListener listener) {
        if (!show) return;
        flag = new CheckBox(context);
        flag.setText(R.string.dont_ask_again);
        flag.setOnClickListener(listener);
        builder.setView(flag);
    }

    public AlertDialog show() {
        if (positiveTitle != null && !positiveTitle.isEmpty()) {
            builder.setPositiveButton(positiveTitle, null);
        }
        if (negativeTitle != null && !negativeTitle.isEmpty()) {
            builder.setNegativeButton(negativeTitle, null);
        }
        dialog = builder.create();
        dialog.show();
        bind(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveListener);
        bind(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeListener);
        if (gravity != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(gravity);
            }
        }
        return dialog;
    }

    private void bind(View button, View.OnClickListener listener) {
        if (button == null) return;
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
