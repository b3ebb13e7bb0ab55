/*
 * Shows permission screens for the picker. A Continue button on the fragment's own view starts the
 * permission request. When the request is denied, a dialog offers to ask again. The other dialog
 * sends the user to the app's settings page. Both dialogs are built by createDialog as
 * full-screen, title-less dialogs that cannot be cancelled. setupDialogButtons then labels and
 * wires their two buttons and shows them.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import app.androidext.openAppSettings
import app.binding2.RationaleDialogBinding
import com.galdafen.cropvideos.R
import com.galdafen.droid.common.permission.data.PermissionResult
import permission.ui.BasePermissionFragment

class PermissionRationaleDialogFragment : BasePermissionFragment<RationaleDialogBinding>() {

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): RationaleDialogBinding {
        // Passing false keeps the inflated view out of the container, because the fragment
        // framework attaches it itself.
        return RationaleDialogBinding.inflate(inflater, container, false)
    }

    override fun onViewBindingCreated(viewBinding: RationaleDialogBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)

        // The request starts only on an explicit tap, never automatically when the view is
        // created.
        viewBinding.continueButton.setOnClickListener {
            requestPermission()
        }
    }

    override fun createDeniedDialog(): Dialog {
        // Allow asks for the permission again and then closes the dialog. Deny only closes it.
        return createDialog(context, R.layout.dialog_permission_request).apply {
            setupDialogButtons(
                "RATIONAL_EXPLANATION_DESCRIPTION",
                "ALLOW",
                "DENY",
                okListener = {
                    requestPermission()
                    dismiss()
                },
                noListener = {
                    dismiss()
                }
            )
        }
    }

    override fun createRationaleDialog(result: List<PermissionResult>): Dialog {
        // This uses the fragment's context rather than the dialog's, because it is qualified with
        // this@PermissionRationaleDialogFragment. It opens the system settings for the app before
        // the dialog is dismissed.
        return createDialog(context, R.layout.dialog_permission_settings).apply {
            setupDialogButtons(
                "RATIONAL_EXPLANATION_DESCRIPTION",
                "APP SETTINGS",
                "NOT NOW",
                okListener = {
                    this@PermissionRationaleDialogFragment.context.openAppSettings()
                    dismiss()
                },
                noListener = {
                    dismiss()
                }
            )
        }
    }

    /**
     * Both layouts passed to createDialog must contain ok_btn and no_btn views. The lookups run
     * against the content view that createDialog has already set. The dialog is shown at the end,
     * so callers get back a visible dialog.
     */
    fun Dialog.setupDialogButtons(
        descriptionText: String?,
        okText: String?,
        noText: String?,
        okListener: View.OnClickListener?,
        noListener: View.OnClickListener?
    ) {
        findViewById<AppCompatTextView>(R.id.ok_btn).run {
            text = okText
            setOnClickListener(okListener)
        }
        findViewById<AppCompatTextView>(R.id.no_btn).run {
            text = noText
            setOnClickListener(noListener)
        }
        // This guard keeps a dialog that is already visible from being shown a second time.
        if (!isShowing) {
            show()
        }
    }

    fun createDialog(context: Context, dialogLayoutId: Int): Dialog {
        return Dialog(context, R.style.DialogTheme).apply {
            // Android requires window features to be requested before setContentView, which is why
            // this comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // With a transparent, match-parent window, only the layout's own drawing is visible,
            // and it fills the screen.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setGravity(Gravity.CENTER)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Back presses and outside touches do not close the dialog, so only the two buttons
            // can dismiss it.
            setCancelable(false)
            setContentView(dialogLayoutId)
        }
    }
}
