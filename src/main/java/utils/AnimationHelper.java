/*
 * Each call returns a new Animation, so views never share one instance's state. Both repeat
 * without end until cleared from the view.
 */
package utils;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * Endless animations that draw the eye to a button: a slow spin, and a pulse.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public static Animation getSpinAnimation() {
        // Pivot at the view's centre: 0.5 of its own width and height.
        RotateAnimation spin = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One turn per 3000 ms at constant speed.
        spin.setDuration(3000);
        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatCount(Animation.INFINITE);
        return spin;
    }

    public static Animation getPulseAnimation() {
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        // Reverse mode grows to 115% in 600 ms and shrinks back in 600 ms, a 1200 ms cycle.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }
}
