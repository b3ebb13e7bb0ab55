package app.media5;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import scroll.ScrollHelper;

public class PanelAnimator {
    /**
     * Set as soon as show or showGroup starts and cleared by hide or hideGroup, not when the
     * animations end.
     */
    public boolean animating = false;
    /**
     * Panel height at construction time, which is 0 if the panel had not been laid out yet.
     */
    private int panelHeight = 0;

    /**
     * Completion count for the current show or hide; both methods reset it to 0 before starting
     * their animations.
     */
    private int counter;

    private ObjectAnimator rotationAnimator;

    public interface Callback {
        void onDone();
    }

    private Callback callback;
    private final String tag = PanelAnimator.class.getName();
    private final Context context;
    private float baseTranslation = 0f;
    private RelativeLayout panel = null;
    private View view = null;
    private ImageButton button = null;
    private ImageView previewImage = null;
    private ImageView controlImage = null;
    private ViewGroup bottomBar = null;

    public PanelAnimator(Context context) {
        this.context = context;
    }

    /**
     * hide and show rely on the views stored by this constructor.
     */
    public PanelAnimator(Context context, float baseT, RelativeLayout panel, View view, ImageButton button, ImageView previewImage, ImageView controlImage, ViewGroup bottomBar) {
        this(context);
        this.panelHeight = panel.getHeight();
        this.baseTranslation = baseT;

        this.panel = panel;
        this.view = view;
        this.button = button;
        this.previewImage = previewImage;
        this.controlImage = controlImage;
        this.bottomBar = bottomBar;
    }

    private void slideViewVertically(View view, float moveDown) {

        // A view's ViewPropertyAnimator is shared, so setting a listener here replaces any earlier
        // listener on the same view.
        view.animate()
                .translationY(moveDown)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        onSlideComplete();
                    }
                })
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    private void slideGroupVertically(ViewGroup view, float moveDown) {

        view.animate()
                .translationY(moveDown)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        onSlideComplete();
                    }
                })
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /**
     * Counts two completions on end, matching the two (view slide plus height animation) in the
     * other branch of show and hide, so both branches reach seven.
     */
    private void scaleAndSlide(ViewGroup view, float scale, float moveDown) {
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationY(moveDown)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        onSlideComplete();

                        onSlideComplete();
                    }
                })
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onDone();
        }
    }

    private void onSlideComplete() {
        counter++;
        // Fires once, when the count hits exactly 7; later completions push it past 7 and are
        // ignored. notifyCallback checks the callback again, so calling clearCallback during the
        // 50 ms delay cancels it.
        if (counter == 1 + 1 + 1 + 1 + 1 + 1 + 1) {
            if ((callback != null)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> notifyCallback(), 50);
            }
        }
    }

    /**
     * Scales to 80% and back in six 600 ms passes, 3.6 s in total. The last pass runs in reverse,
     * so the view ends at its starting scale.
     */
    public void pulseView(View view) {
        ObjectAnimator pulseAnimation = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                PropertyValuesHolder.ofFloat("scaleY", 0.8f));
        pulseAnimation.setDuration(600);
        pulseAnimation.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimation.setRepeatCount(5);
        pulseAnimation.start();
    }

    /**
     * Scales to 95% and back for 1001 passes of 600 ms, about ten minutes.
     */
    public void pulseSmall(View view, int duration) {
        ObjectAnimator pulseAnimation = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                PropertyValuesHolder.ofFloat("scaleY", 0.95f));
        pulseAnimation.setDuration(600);
        pulseAnimation.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimation.setRepeatCount(1000);
        pulseAnimation.start();
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Example: item width 100, padding 10, index 10 and screen width 1080 give x = 1100 + 50 + 10
     * = 1160 and a scroll target of 620. Padding counts once per item as spacing and once more as
     * the leading offset.
     */
    public void scrollToIndex(HorizontalScrollView scrollView, ImageView imageView, int i) {
        int screenWidth = VideoUtils.getScreenWidth(context);
        // Calculate the x position of the selected item
        int x = (int) (((imageView.getWidth() + scrollView.getPaddingLeft()) * i) +
                imageView.getWidth() / 2f + scrollView.getPaddingLeft());
        // Calculate the x position of the scroll view to center the selected item
        int scrollViewX = x - screenWidth / 2;
        // Smoothly scroll to the calculated position
        scrollView.smoothScrollTo(scrollViewX, 0);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void stopScrolling(HorizontalScrollView scrollView) {
        ScrollHelper.stopScroll(scrollView);
    }

    /**
     * A null bottomBar skips all animation and runs the callback at once, synchronously.
     */
    public void hide(ViewGroup bottomBar) {
        counter = 0;
        if (bottomBar == null) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }
        // Completions scheduled from here: the bar slide, then either the view slide plus the
        // height animation or scaleAndSlide's two, then four control slides, so seven in either
        // branch.
        slideGroupVertically(bottomBar, bottomBar.getHeight());

        // animate aspect ratio
        if (view.getHeight() - view.getWidth() < 4) {
            slideViewVertically(view, 0f);

            // Animates back to the height captured at construction.
            Animation a = new HeightAnimation(panel, panel.getHeight(), panelHeight);
            a.setDuration(200);
            a.setInterpolator(new LinearInterpolator());
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onSlideComplete();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            panel.startAnimation(a);
        } else {
            scaleAndSlide(panel, 1f, 0f);
        }

        slideViewVertically(button, 0f);
        slideViewVertically(previewImage, 0f);
        slideViewVertically(controlImage, 0f);
        slideGroupVertically(this.bottomBar, 0f);
        // Cleared immediately, while the animations are still running.
        animating = false;
    }

    public void hideGroup(ViewGroup view, boolean resizePanel) {
        // Slides the group down by its own height, then makes it invisible.
        view.animate()
                .translationY(view.getHeight())
                .setInterpolator(new LinearInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.INVISIBLE);
                        // Clears the listener because the view's animator is reused; otherwise
                        // showGroup's later animation would run it and hide the view again.
                        view.animate().setListener(null);
                    }

                })
                .setDuration(200)
                .start();
        animating = false;
    }

    public void show(ViewGroup bottomBar) {
        counter = 0;
        if (bottomBar == null) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }
        // Example: baseTranslation 1500, panel 1000 and bar 200 give diff 300, target height h =
        // 1300 (base minus bar) and scale 1.3.
        float diff = baseTranslation - panel.getHeight() - bottomBar.getHeight();
        float h = diff + panel.getHeight();
        float scale = 1f / panel.getHeight() * h;

        bottomBar.setVisibility(View.VISIBLE);
        // Starts the bar one bar-height below its place, so the slide to 0 brings it up into view.
        bottomBar.setTranslationY(bottomBar.getHeight());

        slideGroupVertically(bottomBar, 0);

        // animate aspect ratio
        if (view.getHeight() - view.getWidth() < 4) {
            slideViewVertically(view, diff / 2);
            // The cast applies to diff before doubling. With diff 300 the panel grows from 1000 to
            // 1600 while the view moves down 150.
            Animation a = new HeightAnimation(panel, panel.getHeight(), panel.getHeight() + ((int) diff * 2));
            a.setDuration(200);
            a.setInterpolator(new LinearInterpolator());
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onSlideComplete();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            panel.startAnimation(a);
            animating = true;
        } else {
            scaleAndSlide(panel, scale, diff / 2);
        }

        // The button moves half the offset, while the image views and the stored bar move the full
        // offset; with diff 300 that is 150 and 300 px.
        slideViewVertically(button, diff / 2);
        slideViewVertically(previewImage, diff);
        slideViewVertically(controlImage, diff);
        slideGroupVertically(this.bottomBar, diff);
        animating = true;
    }

    public void showGroup(ViewGroup view, boolean resizePanel) {
        // Places the group one height below before making it visible, so it appears by sliding up.
        view.setTranslationY(view.getHeight());
        view.setVisibility(View.VISIBLE);
        view.animate()
                .translationY(0)
                .setInterpolator(new LinearInterpolator())
                .setDuration(200)
                .start();
        animating = true;
    }

    public void startRotation(View view) {
        // Rotates from the current angle to 360 degrees every 3 s, restarting each cycle. Each
        // call replaces the stored animator.
        rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", 360f);
        rotationAnimator.setDuration(3000); // Set the duration for a full rotation
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.start();
    }

    public void stopRotation(View view) {
        if (rotationAnimator != null) {
            // Pausing keeps the animator object; the view's rotation is then reset to 0.
            rotationAnimator.pause(); // Pause the animation

            view.setRotation(0f);
            view.setAnimation(null);
        }
    }
}
