/*
 * Builds a ProgressDialog2 with the warning title, theme colours and up to two optional buttons.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import app.R;

public abstract class Dialogs {

    /**
     * A button's colour and text are set only when its text is non-empty, and its listener only
     * when that is also non-null. ProgressDialog2 makes a button visible only when it has a
     * listener, so text alone shows no button. The dialog is returned without being shown.
     */
    public static ProgressDialog2 create(Context context, String messageText, String rightButtonText, String leftButtonText, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        ProgressDialog2.ProgressDialogBuilder progressDialog = new ProgressDialog2.ProgressDialogBuilder(context)
                .setTitle(context.getString(R.string.warning_dialog_title))
                .setMessage(messageText)
                .setBackgroundColor(context.getResources().getColor(R.color.color_theme))
                .setTitleColor(context.getResources().getColor(R.color.bg_gray))
                .setMessageColor(context.getResources().getColor(R.color.color_white));

        if (leftButtonText != null && !leftButtonText.isEmpty()) {
            progressDialog.setLeftButtonColor(context.getResources().getColor(R.color.bg_gray));
            progressDialog.setLeftButtonText(leftButtonText);

            if (leftListener != null) {
                progressDialog.setLeftClickListener(leftListener);
            }
        }

        if (rightButtonText != null && !rightButtonText.isEmpty()) {
            progressDialog.setRightButtonColor(context.getResources().getColor(R.color.bg_gray));
            progressDialog.setRightButtonText(rightButtonText);

            if (rightListener != null) {
                progressDialog.setRightClickListener(rightListener);
            }
        }
        return progressDialog.build();
    }
}
