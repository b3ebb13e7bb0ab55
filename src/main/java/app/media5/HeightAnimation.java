package app.media5;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    protected final View view;
    protected final int startHeight;
    protected float heightDelta;

    public HeightAnimation(View view, int startHeight, int endHeight) {
        this.view = view;
        this.startHeight = startHeight;
        heightDelta = endHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, 400 to 600 at time 0.5 gives 500. The cast truncates, and at time 1 the end
        // height is left in place. requestLayout makes the new height take effect.
        view.getLayoutParams().height = (int) (startHeight + heightDelta * interpolatedTime);
        view.requestLayout();
    }

    /**
     * Tells the animation system that the view's bounds change on every frame.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
