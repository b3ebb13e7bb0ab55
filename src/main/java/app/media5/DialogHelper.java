package app.media5;

import ui.DialogBuilder;

import com.galdafen.cropvideos.R;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogHelper {

    /**
     * Set only by showInfoDialog; stays null until that method runs.
     */
    private AlertDialog dialog;
    /**
     * Holds the builder from the latest create call; each call overwrites it.
     */
    private DialogBuilder dialogBuilder;
    /**
     * Chooses between two layouts depending on whether dismissListener is null. onClickListener
     * goes to whichever confirm control is shown.
     */
    public void showInfoDialog(Context context , View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null, false);
        
        Button buttonYes = view.findViewById(R.id.button_yes);
        TextView textViewNo = view.findViewById(R.id.textView_no);
        TextView tvOk = view.findViewById(R.id.tv_ok);
        
        TextView textView = view.findViewById(R.id.tv_message);
        TextView title = view.findViewById(R.id.title);
        
        LinearLayout linearLayout = view.findViewById(R.id.linear_buttons);
        
        ImageView img = view.findViewById(R.id.img);
        
        // With no dismiss listener, the dialog takes the single-button form: the image, a Yes
        // button wired to onClickListener and the centered no-internet message.
        if(dismissListener == null) {
            img.setVisibility(View.VISIBLE);
            
            buttonYes.setVisibility(View.VISIBLE);
            buttonYes.setOnClickListener(onClickListener);
            
            textView.setVisibility(View.VISIBLE);
            textView.setText(context.getString(R.string.no_internet_message));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            
        }else{
            // Two-choice form: a title, the button row, No wired to dismissListener and Ok wired
            // to onClickListener.
            title.setVisibility(View.VISIBLE);
            title.setText(context.getString(R.string.network_dialog_title));
            
            linearLayout.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(context.getString(R.string.network_dialog_message));
            
            textViewNo.setOnClickListener(dismissListener);
            tvOk.setOnClickListener(onClickListener);

        }

        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        
        // Back presses and outside taps won't close it; the caller closes it through getDialog().
        alertDialog.setCancelable(false);
        // Color 0 is fully transparent, so only the inflated layout's own drawing shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        // Save a reference to the dialog
        dialog = alertDialog;
    }

    /**
     * Same as createDialog plus center gravity. A null okTitle becomes "Ok", while cancelTitle and
     * dismissListener go to the negative button unchanged.
     */
    public DialogBuilder createCenteredDialog(Context activityContext,int titleResId, int messageResId, String okTitle, String cancelTitle, View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        dialogBuilder = new DialogBuilder(activityContext);
        dialogBuilder.setup();
        dialogBuilder.setTitle(activityContext.getString(titleResId));
        dialogBuilder.setMessage(activityContext.getString(messageResId));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(cancelTitle, dismissListener);
        dialogBuilder.setGravity(Gravity.CENTER);
        if( okTitle == null){
            dialogBuilder.setPositiveButton("Ok", onClickListener);
        }else{
            dialogBuilder.setPositiveButton(okTitle, onClickListener);
        }
        dialogBuilder.show();

        return dialogBuilder;
    }

    /**
     * Title and message are looked up as string resources of activityContext, so an unknown id
     * throws Resources.NotFoundException before anything is shown.
     */
    public DialogBuilder createDialog(Context activityContext,int titleResId, int messageResId, String okTitle, String cancelTitle, View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        dialogBuilder = new DialogBuilder(activityContext);
        dialogBuilder.setup();
        dialogBuilder.setTitle(activityContext.getString(titleResId));
        dialogBuilder.setMessage(activityContext.getString(messageResId));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(cancelTitle, dismissListener);
        if( okTitle == null){
            dialogBuilder.setPositiveButton("Ok", onClickListener);
        }else{
            dialogBuilder.setPositiveButton(okTitle, onClickListener);
        }
        dialogBuilder.show();

        return dialogBuilder;
    }

    /**
     * Takes the title as a plain string and has no "Ok" fallback: okTitle goes to the positive
     * button unchanged. The negative button gets no listener, and flagStatus with flagListener are
     * handed to the builder's flag control.
     */
    public DialogBuilder createDialogWithFlag(Context activityContext, String title, int messageResId, String okTitle, String cancelTitle, View.OnClickListener onClickListener, boolean flagStatus, View.OnClickListener flagListener) {
        dialogBuilder = new DialogBuilder(activityContext);
        dialogBuilder.setup();
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(activityContext.getString(messageResId));
        dialogBuilder.setCancelable(false);
        
        dialogBuilder.setNegativeButton(cancelTitle, null);
        dialogBuilder.setPositiveButton(okTitle, onClickListener);
        dialogBuilder.setFlag(flagStatus, flagListener);
        dialogBuilder.show();
        return dialogBuilder;
    }

    /**
     * Same flow as createDialog, but with literal title and message strings instead of resource
     * ids.
     */
    public DialogBuilder createSimpleDialog(Context activityContext, String title, String message, String okTitle, String cancelTitle, View.OnClickListener onClickListener, View.OnClickListener dismissListener) {
        dialogBuilder = new DialogBuilder(activityContext);
        dialogBuilder.setup();
        dialogBuilder.setTitle(title);
        
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(cancelTitle, dismissListener);
        if( okTitle == null){
            dialogBuilder.setPositiveButton("Ok", onClickListener);
        }else{
            dialogBuilder.setPositiveButton(okTitle, onClickListener);
        }
        dialogBuilder.show();

        return dialogBuilder;
    }

    /**
     * Returns the last dialog from showInfoDialog, or null if it never ran. Dialogs from the
     * create methods are reached through their returned builders instead.
     */
    public AlertDialog getDialog() {
        return dialog;
    }
}
