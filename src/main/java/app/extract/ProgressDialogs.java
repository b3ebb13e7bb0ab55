/*
 * Builds and updates a simple progress dialog. create shows it with a title, a message and a bar
 * from 0 to 100, and setProgress moves the bar of a dialog that create returned.
 */
package app.extract;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdafen.cropvideos.R;

/**
 * The extract sheet's progress dialog (layout_progress_dialog): a title, a message and a bar of
 * percent.
 */
final class ProgressDialogs {

    private ProgressDialogs() {
    }

    /**
     * Shows the dialog at 0 %.
     */
    static Dialog create(Context context, String title, String message, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_progress_dialog);
        ((TextView) dialog.findViewById(R.id.layout_progress_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.layout_progress_dialog_message)).setText(message);
        SeekBar bar = dialog.findViewById(R.id.layout_progress_dialog_progressbar);
        bar.setMax(100);
        // Disabled so the SeekBar only shows progress and cannot be dragged.
        bar.setEnabled(false);
        bar.setVisibility(View.VISIBLE);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * The bar clamps values outside 0 to 100.
     */
    static void setProgress(Dialog dialog, int percent) {
        ((SeekBar) dialog.findViewById(R.id.layout_progress_dialog_progressbar)).setProgress(percent);
    }
}
