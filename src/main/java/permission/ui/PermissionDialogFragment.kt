/*
 * Builds the permission screen: an icon, a title, a subtitle and an action button that calls
 * requestPermission, all coloured from the fragment's theme. It also supplies both dialogs that
 * the base class shows. The denied dialog appears before a request when the system wants a
 * rationale, and its positive button calls requestPermission again, which then launches the system
 * request. The rationale dialog appears after a refusal, and its positive button opens the app
 * settings.
 */
package permission.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.androidext.appNameOrUnknown
import app.androidext.drawableCompat
import app.androidext.openAppSettings
import app.androidext.solidColorStateList
import app.androidext.withAlphaFraction
import com.galdafen.droid.common.permission.data.Permission
import app.binding2.ImageTextButtonBinding
import com.galdafen.cropvideos.R
import com.galdafen.droid.common.permission.data.PermissionResult

internal open class PermissionDialogFragment : BasePermissionFragment<ImageTextButtonBinding>() {

    /**
     * The title inserts the app name from appNameOrUnknown. Both buttons dismiss the dialog.
     */
    override fun createRationaleDialog(result: List<PermissionResult>): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(
                getString(
                    R.string.permission_dialog_title,
                    context.appNameOrUnknown
                )
            )
            .setMessage(getString(R.string.permission_rationale_message))
            .setNegativeButton(R.string.permission_rationale_negative) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.permission_rationale_positive) { dialog, _ ->
                context.openAppSettings()
                dialog.dismiss()
            }
            .create()

        // Button colours are set in the show listener because AlertDialog creates its buttons only
        // when shown, and getButton returns null before that.
        dialog.setOnShowListener {
            with(dialog) {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(theme.primaryColor)
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(theme.primaryColor)
            }
        }

        return dialog
    }

    /**
     * Because isRationalRequested is already true when this dialog is on screen, the positive
     * button's requestPermission call skips the dialog and launches the system request.
     */
    override fun createDeniedDialog(): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(
                getString(
                    R.string.permission_dialog_title,
                    context.appNameOrUnknown
                )
            )
            .setMessage(
                getString(
                    R.string.permission_denied_message,
                    context.appNameOrUnknown
                )
            )
            .setNegativeButton(R.string.permission_denied_negative) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.permission_denied_positive) { dialog, _ ->
                requestPermission()
                dialog.dismiss()
            }
            .create()

        // Same colouring as the rationale dialog, deferred until the dialog is shown for the same
        // reason.
        dialog.setOnShowListener {
            with(dialog) {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(theme.primaryColor)
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(theme.primaryColor)
            }
        }

        return dialog
    }

    /**
     * Passing false leaves attaching the root view to the fragment instead of the container.
     */
    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ImageTextButtonBinding = ImageTextButtonBinding.inflate(inflater, container, false)

    /**
     * The title and the message include the app name. Text colours, the icon tint and the
     * background all come from theme, and the onSurface colour is faded through withAlphaFraction.
     */
    override fun onViewBindingCreated(viewBinding: ImageTextButtonBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)

        with(viewBinding) {
            subtitleText.text = getString(R.string.permission_subtitle)

            titleText.text = getString(
                R.string.permission_title,
                context.appNameOrUnknown
            )

            actionButton.text = getString(R.string.permission_action)


            iconImage.setImageDrawable(
                context.drawableCompat(R.drawable.permission_icon)
            )

            subtitleText.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
            titleText.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.54f))
            root.setBackgroundColor(theme.surfaceColor)
            iconImage.imageTintList =
                theme.onSurfaceColor.withAlphaFraction(0.87f).solidColorStateList()
            actionButton.backgroundTintList = theme.primaryColor.solidColorStateList()
            actionButton.setTextColor(theme.onPrimaryColor)

            // Repeated taps while a request is pending are dropped by the isRequested check in
            // requestPermissions.
            actionButton.setOnClickListener {
                requestPermission()
            }
        }
    }
}
