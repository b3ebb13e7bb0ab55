/*
 * RecyclerView's default item animator, but with change animations switched off.
 */
package app.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class NonChangingItemAnimator extends DefaultItemAnimator {
    public NonChangingItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
