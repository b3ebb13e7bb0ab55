package app.media5;

import android.content.Context;
import android.provider.Settings;

public abstract class DeveloperSettings {

    /**
     * Checks if "Don't keep activities" is enabled in developer settings.
     */
    public static final boolean isAlwaysFinishActivities(Context context) {
        // A missing setting reads as 0, so an absent value counts as off.
        return Settings.System.getInt(context.getContentResolver(), "always_finish_activities", 0) == 1;
    }
}
