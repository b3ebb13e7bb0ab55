package app.media5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdafen.cropvideos.VideoCropApplication;
import com.galdafen.cropvideos.activities.PurchasedActivity;

public abstract class PurchaseGate {

    /**
     * Checks if the user has purchased. If not and the flag is set, opens the
     * Purchase screen. Returns true only for paid users.
     */
    public static boolean checkPurchased(Context context, boolean isFirstLaunch) {
        // The application context must be a VideoCropApplication, or this cast throws.
        boolean hasPurchased = ((VideoCropApplication) context.getApplicationContext()).isPremium();
        Log.d("Value", "hasPurchased: " + hasPurchased);
        if (hasPurchased) return true;

        if (isFirstLaunch) {
            // Only first launches open the screen here; later calls just return false.
            openPurchaseScreen(context, false);
        }

        return false;
    }

    /**
     * Opens the Purchased screen.
     */
    public static void openPurchaseScreen(Context context, boolean isFirstLaunch) {
        Intent intent = new Intent(context, PurchasedActivity.class);
        intent.putExtra("isFirstLaunch", isFirstLaunch);
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    /**
     * Opens the Purchased screen and waits for a result.
     * The caller gets the result back via requestCode.
     */
    public static void openPurchaseScreenForResult(Context context, boolean isFirstLaunch, int requestCode) {
        Intent intent = new Intent(context, PurchasedActivity.class);
        intent.putExtra("isFirstLaunch", isFirstLaunch);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Needs an Activity context, since the result is delivered to that Activity; other
        // contexts throw ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }
}
