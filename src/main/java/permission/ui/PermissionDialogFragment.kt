package permission.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.androidext.getAppNameOrUnknown
import app.androidext.getDrawableCompat
import app.androidext.openAppSettings
import app.androidext.solidColorStateList
import app.androidext.withAlphaFraction
import com.galdafen.droid.common.permission.data.Permission
import app.binding2.ImageTextButtonBinding
import app.res.DrawableIds
import app.res.StringIds

internal open class PermissionDialogFragment : BasePermissionFragment<ImageTextButtonBinding>() {

    /**
     * Shown after a result that isn't fully granted; its positive button sends the user to app
     * settings.
     */
    override fun createRationaleDialog(result: List<Permission>): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(
                getString(
                    StringIds.dialogTitle,
                    getAppNameOrUnknown(context)
                )
            )
            .setMessage(getString(StringIds.rationaleMessage))
            .setNegativeButton(StringIds.rationaleNegativeButton) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(StringIds.rationalePositiveButton) { dialog, _ ->
                context.openAppSettings()
                dialog.dismiss()
            }
            .create()

        // getButton returns the buttons only after the dialog is shown, so tinting waits for the
        // show listener.
        dialog.setOnShowListener {
            with(dialog) {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(theme().primaryColor)
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(theme().primaryColor)
            }
        }

        return dialog
    }

    /**
     * Shown before launching when a rationale is due. The negative button only dismisses, leaving
     * isRationalRequested set, so the next requestPermissions launches directly.
     */
    override fun createDeniedDialog(): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(
                getString(
                    StringIds.dialogTitle,
                    getAppNameOrUnknown(context)
                )
            )
            .setMessage(
                getString(
                    StringIds.deniedMessage,
                    getAppNameOrUnknown(context)
                )
            )
            .setNegativeButton(StringIds.deniedNegativeButton) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(StringIds.deniedPositiveButton) { dialog, _ ->
                onRetry()
                dialog.dismiss()
            }
            .create()

        dialog.setOnShowListener {
            with(dialog) {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(theme().primaryColor)
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(theme().primaryColor)
            }
        }

        return dialog
    }

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ImageTextButtonBinding = ImageTextButtonBinding.inflate(inflater, container, false)

    override fun onBindingCreated(viewBinding: ImageTextButtonBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(viewBinding, savedInstanceState)

        with(viewBinding) {
            subtitleText.text = getString(StringIds.subtitle)

            titleText.text = getString(
                StringIds.titleWithAppName,
                getAppNameOrUnknown(context)
            )

            actionButton.text = getString(StringIds.actionLabel)


            iconImage.setImageDrawable(
                getDrawableCompat(
                    context,
                    DrawableIds.icon
                )
            )

            // The subtitle and icon use 0.87 of the onSurface alpha and the title 0.54, so the
            // subtitle is the stronger of the two.
            subtitleText.setTextColor(theme().onSurfaceColor.withAlphaFraction(0.87f))
            titleText.setTextColor(theme().onSurfaceColor.withAlphaFraction(0.54f))
            root.setBackgroundColor(theme().surfaceColor)
            iconImage.imageTintList =
                theme().onSurfaceColor.withAlphaFraction(0.87f).solidColorStateList
            actionButton.backgroundTintList = theme().primaryColor.solidColorStateList
            actionButton.setTextColor(theme().onPrimaryColor)

            // Same path as the denied dialog's positive button.
            actionButton.setOnClickListener {
                onRetry()
            }
        }
    }
}
