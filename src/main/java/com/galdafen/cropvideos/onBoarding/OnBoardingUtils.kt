/*
 * Stateless helpers on a companion object for the onboarding screens: hiding system bars,
 * classifying screen height, toggling a page's checkbox and swipe lock, leaving onboarding for the
 * picker, opening links in the in-app web view and building the gradient shade. Only the two
 * navigateToPicker overloads are private, and each is reached only through the matching
 * finishOnboardingToPicker, which also records that onboarding was shown.
 */
package com.galdafen.cropvideos.onBoarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewpager2.widget.ViewPager2
import com.galdafen.cropvideos.R
import com.galdafen.cropvideos.activities.MainActivity
import com.galdafen.cropvideos.activities.PickerActivity
import com.galdafen.cropvideos.activities.WebViewActivity
import common.DisplayUtils
import app.media5.AppPreferences

/**
 * Abstract with only companion members, so callers use it without creating an instance.
 */
abstract class OnBoardingUtils {

    companion object {

        /**
         * Draws the host edge to edge and hides the status and navigation bars; a swipe from the
         * edge shows them temporarily before they hide again.
         */
        fun hideSystemBars(activity: OnBoardingActivity) {
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            val windowInsetsController: WindowInsetsControllerCompat =
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        }


        /**
         * The three footer terms add up to 0.225 of screen height and essential is 0.825 of it, so
         * the test in effect reduces to 0.6 × height < navigation bar height. For example, a
         * height of 2000 px gives a footer of 450 and essential of 1650, so the result is true
         * only when the navigation bar is taller than 1200 px.
         */
        fun isLargeScreen(activity: Activity?): Boolean {
            val footer: Double =
                DisplayUtils.screenHeight(activity) * .825 - DisplayUtils.screenHeight(activity) * .71 +
                    (DisplayUtils.screenHeight(activity) * .71 - DisplayUtils.screenHeight(activity) * .69) +
                    (DisplayUtils.screenHeight(activity) * .69 - DisplayUtils.screenHeight(activity) * .6)
            val screenHeight = DisplayUtils.screenHeight(activity)
            val navigationBar = DisplayUtils.navigationBarHeight(activity)
            val essential = screenHeight.toDouble() - (1 - .825) * screenHeight.toDouble()
            val largeScreen = essential < navigationBar + footer
            return largeScreen
        }


        /**
         * True marks the page ready: the ready icon, a fully opaque next button and swiping
         * enabled. False shows the disabled icon, half opacity and a swipe lock, so the user
         * cannot page forward by swiping.
         */
        fun setPageState(context: Context, checkbox: ImageView, state: Boolean, viewPager: ViewPager2, nextButton: ImageView) {
            Log.d("TAG", "$state, ${context.javaClass.name}")
            if (state) {
                checkbox.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_ready
                    )
                )
                nextButton.setAlpha(1f)
                viewPager.isUserInputEnabled = true
            } else {
                checkbox.setImageDrawable(
                    ContextCompat.getDrawable(
                        context, R.drawable.ic_ready_disabled
                    )
                )
                nextButton.setAlpha(.5f)
                viewPager.isUserInputEnabled = false
            }
        }

        /**
         * The flag is saved at once, while the switch to PickerActivity runs 300 ms later on the
         * main thread.
         */
        fun finishOnboardingToPicker(activity: OnBoardingActivity) {
            Handler(Looper.getMainLooper()).postDelayed({ navigateToPicker(activity) }, 300)
            AppPreferences(activity).setOnBoardingShown(true)
        }


        /**
         * Finishing the activity keeps it off the back stack once the picker opens.
         */
        private fun navigateToPicker(activity: OnBoardingActivity) {
            activity.startActivity(Intent(activity, PickerActivity::class.java))
            activity.finish()
        }

        /**
         * Same as the OnBoardingActivity overload, for MainActivity.
         */
        fun finishOnboardingToPicker(activity: MainActivity) {
            Handler(Looper.getMainLooper()).postDelayed({ navigateToPicker(activity) }, 300)
            AppPreferences(activity).setOnBoardingShown(true)
        }


        private fun navigateToPicker(activity: MainActivity) {
            activity.startActivity(Intent(activity, PickerActivity::class.java))
            activity.finish()
        }


        /**
         * Starts onboarding again (MainActivity calls this when the media permission is refused).
         */
        fun startOnBoarding(activity: MainActivity) {
            // MainActivity is not finished here, so it stays beneath the onboarding screen.
            activity.startActivity(Intent(activity, OnBoardingActivity::class.java))
        }

        /**
         * Shows the host's purchase status line, which the caller has set to "Purchased".
         */
        fun showPurchased(activity: OnBoardingActivity) {
            activity.findViewById<View>(R.id.purchase_status).visibility = View.VISIBLE
        }

        /**
         * Does no network check itself and relies on the caller's flag. With no connection it
         * shows the check_internet toast; otherwise it opens WebViewActivity with the link in the
         * "url" extra.
         */
        fun openLinkOrToast(internetAvailable: Boolean, link: String, context: Context) {
            if (!internetAvailable) Toast.makeText(
                context, context.resources.getString(R.string.check_internet), Toast.LENGTH_SHORT
            ).show()
            else context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", link)
            })
        }

        /**
         * A vertical gradient of one color, from fully transparent at the top through alpha 150 to
         * opaque at the bottom; dithering reduces visible banding. OnBoardingFragment sets it as
         * the shade view's background.
         */
        fun createShadeDrawable(): GradientDrawable {
            val parsedColor = Color.parseColor("#FF1A1A1A")
            val gradientColors = intArrayOf(
                ColorUtils.setAlphaComponent(parsedColor, 0),
                ColorUtils.setAlphaComponent(parsedColor, 150),
                parsedColor,
            )
            return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors).apply {
                setDither(true)
            }
        }
    }
}
