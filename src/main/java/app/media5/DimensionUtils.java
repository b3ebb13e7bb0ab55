package app.media5;

import android.content.Context;

public abstract class DimensionUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * ((context.getResources().getDisplayMetrics().densityDpi) / 160f));
    }
}
