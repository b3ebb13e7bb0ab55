/*
 * Builds full-screen, untitled, non-cancelable dialogs from a layout and wires two text buttons
 * whose labels and click handlers come from the caller. createConfirmDialog is the ready-made
 * path: createDialog inflates the layout, then setupDialog labels the buttons, installs the
 * handlers and shows the dialog. Its OK handler opens the app settings screen and then dismisses,
 * while its cancel handler only dismisses.
 */
package app.media5

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import app.androidext.openAppSettings
import com.galdafen.cropvideos.R

abstract class DialogUtils {
    companion object {
        private fun onOkClicked(context: Context, dialog: Dialog, view: View) {
            context.openAppSettings()
            dialog.dismiss()
        }

        private fun onCancelClicked(dialog: Dialog, view: View) {
            dialog.dismiss()
        }

        fun setupDialog(
            dialog: Dialog,
            descriptionText: String?,
            okText: String?,
            noText: String?,
            onOkClick: View.OnClickListener?,
            onCancelClick: View.OnClickListener?
        ) {
            // The layout must contain btnOk and btnCancel as AppCompatTextView, or the also blocks
            // fail on the missing view; null labels go straight to setText.
            val btnOk = dialog.findViewById<AppCompatTextView>(R.id.btnOk).also { tvOk ->
                tvOk.setText(okText)
            }
            val btnCancel = dialog.findViewById<AppCompatTextView>(R.id.btnCancel).also { tvCancel ->
                tvCancel.setText(noText)
            }

            btnOk.setOnClickListener(onOkClick)
            btnCancel.setOnClickListener(onCancelClick)

            // Calling setupDialog again on a dialog already on screen only relabels and rewires
            // the buttons and does not show it a second time.
            if (!dialog.isShowing) {
                dialog.show()
            }
        }

        fun createConfirmDialog(
            context: Context,
            descriptionText: String,
            okText: String,
            noText: String
        ): Dialog {
            val dialog = createDialog(context, R.layout.d_permission_explain)
            setupDialog(
                dialog = dialog,
                descriptionText = descriptionText,
                okText = okText,
                noText = noText,
                onOkClick = View.OnClickListener { v ->
                    onOkClicked(context, dialog, v)
                },
                onCancelClick = View.OnClickListener { v ->
                    onCancelClicked(dialog, v)
                }
            )
            return dialog
        }

        fun createDialog(context: Context, alertDialog: Int): Dialog {
            // A transparent, MATCH_PARENT window leaves all drawing to the layout, and
            // setCancelable(false) ignores back presses and outside taps, so only code such as the
            // button handlers dismisses it.
            val dialog = Dialog(context, R.style.AppBaseDialogTheme)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setGravity(Gravity.CENTER)
            dialog.window?.setLayout(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            dialog.setCancelable(false)
            // The content is set last because requestWindowFeature has to run before
            // setContentView.
            dialog.setContentView(alertDialog)
            return dialog
        }
    }
}
