package app.media5;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.galdafen.cropvideos.R;

import java.util.Locale;

public abstract class FeedbackHelper {

    /**
     * Time of the last launched intent, shared by all calls. It starts at 0 and elapsedRealtime
     * counts from boot, so the first call passes.
     */
    private static long lastSendTime;

    public static void sendFeedbackEmail(Context context){

        String DEVICE_DETAILS = "Device Name : " + Build.MODEL + "\n" + "SDK Version : " + Build.VERSION.SDK_INT + "\n";

        // Fallback used only when the package lookup below fails.
        String versionName = "232";

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String lang = Locale.getDefault().getDisplayLanguage();
        String packageName = context.getApplicationContext().getPackageName();

        String appName = "Video Crop";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        String[] emailArray = new String[1];
        emailArray[0] = context.getResources().getString(R.string.contact_googledeveloper);

        // A mailto: URI with ACTION_SENDTO limits matching apps to email clients; the recipient
        // goes in EXTRA_EMAIL rather than in the URI.
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback of " + appName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, DEVICE_DETAILS + "App Version : " + versionName + "\nLanguage : " + lang + "\nPackage: " + packageName);

        try {
            // The timestamp updates only when the intent is actually launched, so refused calls
            // don't extend the wait.
            if ((SystemClock.elapsedRealtime() - lastSendTime) < 1000) { // 1 sec limit
                return;
            }
            lastSendTime = SystemClock.elapsedRealtime();

            // If no app handles the intent, the exception is printed and nothing opens.
            context.startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
