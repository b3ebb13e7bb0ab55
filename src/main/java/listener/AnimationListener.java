package listener;

/**
 * Told when a scrub bar's play animation starts and when it runs out (the end of playback).
 */
public interface AnimationListener {
    void onAnimationStart();

    void onAnimationEnd();
}
