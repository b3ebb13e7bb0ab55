package common

import android.app.Activity

/**
 * Sizes of the screen an activity is shown on, in pixels.
 */
object DisplayUtils {

    fun screenHeight(activity: Activity?): Int = activity!!.resources.displayMetrics.heightPixels

    /** The system's navigation bar height, or 0 when the system names none. */
    fun navigationBarHeight(activity: Activity?): Int {
        val resources = activity!!.resources
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
