/*
 * Maps the device's screen-size class to one of three codes: 7 for large, 10 for extra-large and 5
 * for anything else.
 */
package app.media5;

import android.content.Context;
import android.content.res.Configuration;

public abstract class ScreenLayout {

    /**
     * Returns screen size code based on Configuration.screenLayout flags.
     */
    public static int getSizeCode(Context context) {
        int sizeCode = 5;
        context.getResources().getConfiguration();
        // The size bits are masked out first because screenLayout also packs other layout flags.
        if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeCode = 7;
        } else {
            // The last test accepts every class except xlarge, so this branch gives 5 for normal,
            // small and undefined sizes alike. Only xlarge falls through to 10.
            if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)||((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)||((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)){
                sizeCode = 5;
            }else{
                sizeCode = 10;
            }
        }
        return sizeCode;
    }
}
