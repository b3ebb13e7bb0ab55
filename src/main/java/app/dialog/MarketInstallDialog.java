/*
 * Keeps one shared dialog telling the user an app is missing and offering to open its store page.
 * getInstance builds it on the first call, inflating the layout and finding its views. show fills
 * in the app name, shows the dialog and binds both buttons. release drops the shared instance so
 * the next getInstance builds a fresh one.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.R;

/**
 *
 * Make a market install dialog
 *
 */

public class MarketInstallDialog {

    private final Dialog dialog;
    private final Context context;
    private final TextView cancelButton, installButton, titleView;

    /**
     * Shared instance; it holds the Context from the first getInstance call until release.
     */
    private static MarketInstallDialog marketInstallDialog;

    private MarketInstallDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.BottomSheetDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_install_xnxx);
        titleView = dialog.findViewById(R.id.tv_dialog_title);
        installButton = dialog.findViewById(R.id.btn_install);
        cancelButton = dialog.findViewById(R.id.btn_cancel);
    }

    /**
     * Later calls ignore their context and return the instance built with the first one.
     */
    public static MarketInstallDialog getInstance(Context context) {
        if (marketInstallDialog == null) {
            marketInstallDialog = new MarketInstallDialog(context);
        }
        return marketInstallDialog;
    }

    private void openMarketPage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A market: URI is handled by an installed store app, which opens the page for the given
        // package.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app on this device; nothing to open.
        }
    }

    public void show(String appName, final String packageName) {
        titleView.setText(appName + " is not Installed on your Device.");
        installButton.setText("INSTALL " + appName);
        dialog.show();

        // Listeners are rebound on every show and replace the earlier ones, so Install uses the
        // packageName from the latest call.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarketPage(packageName);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void release() {
        if (marketInstallDialog != null) {
            marketInstallDialog = null;
        }
    }

}
