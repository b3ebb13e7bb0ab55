/*
 * Builds a non-cancellable dialog with a title, a message, an optional progress bar and up to two
 * buttons, configured through ProgressDialogBuilder. build copies the builder's values into a new
 * dialog. onCreate runs when the dialog is first created, inflates the layout, applies those
 * values and uses resource colours for any colour left at 0. A button appears only when it has a
 * listener, and clicking it dismisses the dialog before calling that listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.R;

public class ProgressDialog2 extends Dialog {

    private Context context;

    private boolean showProgressBar;
    private int progress;
    private String title;
    private String message;
    /**
     * Colour fields use 0 to mean unset and then take a resource colour in onCreate, so fully
     * transparent black (0) can't be requested.
     */
    private int titleColor;
    private int messageColor;
    private String leftButtonText;
    private String rightButtonText;
    private int leftButtonColor;
    private int rightButtonColor;
    private int backgroundColor;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    /**
     * Assigned in onCreate; null until the dialog has been created.
     */
    private SeekBar progressBar;


    /**
     * Every field in the first block except progressBar is then replaced by the builder's value,
     * so defaults that take effect are the builder's.
     */
    private ProgressDialog2(ProgressDialogBuilder progressDialogBuilder) {
        super(progressDialogBuilder.context);
        this.showProgressBar =  false;
        this.progress =  0;
        this.title =  "Processing...";
        this.message =  "Please don’t close this\nApplication or don’t lock your\nDevice until finished";
        this.titleColor =  0;
        this.messageColor =  0;
        this.leftButtonText =  "";
        this.rightButtonText =  "";
        this.leftButtonColor =  0;
        this.rightButtonColor =  0;
        this.leftClickListener =  null;
        this.rightClickListener =  null;
        this.backgroundColor =  0;
        this.progressBar =  null;

        this.context = progressDialogBuilder.context;
        this.showProgressBar = progressDialogBuilder.showProgressBar;
        this.progress = progressDialogBuilder.progress;
        this.title = progressDialogBuilder.title;
        this.message = progressDialogBuilder.message;
        this.titleColor = progressDialogBuilder.titleColor;
        this.messageColor = progressDialogBuilder.messageColor;
        this.leftButtonText = progressDialogBuilder.leftButtonText;
        this.rightButtonText = progressDialogBuilder.rightButtonText;
        this.leftButtonColor = progressDialogBuilder.leftButtonColor;
        this.rightButtonColor = progressDialogBuilder.rightButtonColor;
        this.leftClickListener = progressDialogBuilder.leftClickListener;
        this.rightClickListener = progressDialogBuilder.rightClickListener;
        this.backgroundColor = progressDialogBuilder.backgroundColor;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView; Android throws if a feature is
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//remove title
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//transparent background
        setContentView(R.layout.layout_progress_dialog);

        TextView titleTextView = findViewById(R.id.layout_progress_dialog_title);
        TextView messageTextView = findViewById(R.id.layout_progress_dialog_message);
        TextView leftBtn = findViewById(R.id.layout_progress_dialog_btn_left);
        final TextView rightBtn = findViewById(R.id.layout_progress_dialog_btn_right);
        CardView cardView = findViewById(R.id.layout_progress_dialog_card_view);
        progressBar = findViewById(R.id.layout_progress_dialog_progressbar);

        // Each colour left at 0 falls back to a resource: color_theme for the card, color_white
        // for the title, message and buttons.
        if (this.backgroundColor == 0) {
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_theme));
        } else {
            cardView.setCardBackgroundColor(this.backgroundColor);
        }

        if (this.titleColor == 0) {
            titleTextView.setTextColor(context.getResources().getColor(R.color.color_white));
        } else {
            titleTextView.setTextColor(this.titleColor);
        }

        if (this.messageColor == 0) {
            messageTextView.setTextColor(context.getResources().getColor(R.color.color_white));
        } else {
            messageTextView.setTextColor(this.messageColor);
        }

        if (this.leftButtonColor == 0) {
            leftBtn.setTextColor(context.getResources().getColor(R.color.color_white));
        } else {
            leftBtn.setTextColor(this.leftButtonColor);
        }

        if (this.rightButtonColor == 0) {
            rightBtn.setTextColor(context.getResources().getColor(R.color.color_white));
        } else {
            rightBtn.setTextColor(this.rightButtonColor);
        }

        // The right button and divider line2 are shown, and its text applied, only when a right
        // listener is set.
        if (rightClickListener != null) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setText(this.rightButtonText);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so it is closing even if
                    // the listener throws.
                    dismiss();
                    rightClickListener.onClick(v);
                }
            });
            findViewById(R.id.layout_progress_dialog_line2).setVisibility(View.VISIBLE);
        }

        // The left button also shows line1; line2 is shared with the right button.
        if (leftClickListener != null) {
            final TextView leftButton = findViewById(R.id.layout_progress_dialog_btn_left);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(this.leftButtonText);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    leftClickListener.onClick(v);
                }
            });
            findViewById(R.id.layout_progress_dialog_line2).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_progress_dialog_line1).setVisibility(View.VISIBLE);
        }

        // The maximum is fixed at 100, so progress is read as a percentage; the bar is made
        // visible only when showProgressBar is true.
        progressBar.setMax(100);
        if (this.showProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(this.progress);
        }

        titleTextView.setText(this.title);
        messageTextView.setText(this.message);
        // Back presses and outside touches can't close the dialog, so a button or code must
        // dismiss it.
        this.setCancelable(false);
    }

    /**
     * Collects settings through chained setters; the dialog copies them at build time, so later
     * changes don't reach an already built dialog.
     */
    public static class ProgressDialogBuilder {

        private Context context;

        private boolean showProgressBar;
        private int progress;
        private String title;
        private String message;
        private int titleColor;
        private int messageColor;
        private String leftButtonText;
        private String rightButtonText;
        private int leftButtonColor;
        private int rightButtonColor;
        private int backgroundColor;
        private View.OnClickListener leftClickListener;
        private View.OnClickListener rightClickListener;

        /**
         * Starts with the default title and message, no buttons and every colour at 0, which makes
         * onCreate pick resource colours.
         */
        public ProgressDialogBuilder(Context context) {
            this.showProgressBar =  false;
            this.progress =  0;
            this.title =  "Processing...";
            this.message =  "Please don’t close this\nApplication or don’t lock your\nDevice until finished";
            this.titleColor =  0;
            this.messageColor =  0;
            this.leftButtonText =  "";
            this.rightButtonText =  "";
            this.leftButtonColor =  0;
            this.rightButtonColor =  0;
            this.leftClickListener =  null;
            this.rightClickListener =  null;
            this.backgroundColor =  0;
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setMessageColor(int messageColor) {
            this.messageColor = messageColor;
            return this;
        }

        public ProgressDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ProgressDialogBuilder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public ProgressDialogBuilder setLeftButtonColor(int leftButtonColor) {
            this.leftButtonColor = leftButtonColor;
            return this;
        }

        public ProgressDialogBuilder setLeftButtonText(String leftButtonText) {
            this.leftButtonText = leftButtonText;
            return this;
        }

        public ProgressDialogBuilder setLeftClickListener(View.OnClickListener leftClickListener) {
            this.leftClickListener = leftClickListener;
            return this;
        }

        public ProgressDialogBuilder setRightButtonColor(int rightButtonColor) {
            this.rightButtonColor = rightButtonColor;
            return this;
        }

        public ProgressDialogBuilder setRightButtonText(String rightButtonText) {
            this.rightButtonText = rightButtonText;
            return this;
        }

        public ProgressDialogBuilder setRightClickListener(View.OnClickListener rightClickListener) {
            this.rightClickListener = rightClickListener;
            return this;
        }

        public ProgressDialogBuilder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Each call makes a new dialog from the builder's current values; the dialog is not shown.
         */
        public ProgressDialog2 build() {
            return new ProgressDialog2(this);
        }
    }
}
