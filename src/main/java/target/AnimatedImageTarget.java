/*
 * Shows the placeholder, error or cleared drawable in a view and runs an animated drawable only
 * while its lifecycle owner is started. Each load callback goes through showDrawable, which stops
 * the outgoing drawable's animation before swapping it in. applyAnimationState then starts or
 * stops the new drawable to match the flag that onStart and onStop set. Drawables that are not
 * Animatable are shown and left alone.
 */
package target;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import crossfade.TransitionTarget;

public abstract class AnimatedImageTarget implements ViewTarget, TransitionTarget, DefaultLifecycleObserver {
    /**
     * This stays false until onStart runs, so a drawable shown before then is set to stopped.
     */
    private boolean started;

    @Override
    public abstract Drawable getDrawable();

    public abstract void setDrawable(Drawable drawable);

    @Override
    public void onLoadStarted(Drawable placeholder) {
        showDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Drawable error) {
        showDrawable(error);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        showDrawable(placeholder);
    }

    protected final void applyAnimationState() {
        Drawable drawable = getDrawable();
        Animatable a = drawable instanceof Animatable ? (Animatable) drawable : null;
        if (a == null) return;
        if (started) {
            a.start();
        } else {
            a.stop();
        }
    }

    protected final void showDrawable(Drawable drawable) {
        Drawable current = getDrawable();
        Animatable a = current instanceof Animatable ? (Animatable) current : null;
        if (a != null) {
            a.stop();
        }
        setDrawable(drawable);
        applyAnimationState();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        started = true;
        applyAnimationState();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        started = false;
        applyAnimationState();
    }
}
