/*
 * Launches the splash twice, as the launcher would. With onboarding not yet shown it must open the
 * onboarding screen, and once the preference is set it must open the picker. Each launch idles 1.5
 * s of looper time, checks that the splash finished and returns the class name of the screen it
 * started.
 */
package com.galdafen.cropvideos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdafen.cropvideos.onBoarding.OnBoardingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media5.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class VideoCropSplashActivityTest {

    @Test
    public void launcherOpensOnboardingOnFirstRunAndThePickerOnceItWasShown() {
        assertEquals(OnBoardingActivity.class.getName(), launchAndWait());
        // Stored in the shared preferences, so the second launch reads it.
        new AppPreferences(RuntimeEnvironment.getApplication()).setOnBoardingShown(true);
        assertEquals(PickerActivity.class.getName(), launchAndWait());
    }

    /** Starts the splash as the launcher does, lets its 1.5 s pass; the screen it opened, once it finished. */
    private static String launchAndWait() {
        // MAIN with the LAUNCHER category, aimed at the splash class, as the home screen sends it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), VideoCropSplashActivity.class.getName());
        VideoCropSplashActivity splash = Robolectric.buildActivity(VideoCropSplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
