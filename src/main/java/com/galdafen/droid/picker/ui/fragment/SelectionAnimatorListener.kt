/*
 * Toggles the selection container around a slide animation. The container is shown when the
 * animation starts, in either direction, and hidden when it ends only if the animation was not a
 * reveal. Cancel and repeat do nothing.
 */
package com.galdafen.droid.picker.ui.fragment

import android.animation.Animator

internal class SelectionAnimatorListener(
    private val isReveal: Boolean,
    private val mediaFragmentCore: MediaFragmentCore,
    predecessor: MediaFragmentCore
) : Animator.AnimatorListener {

    override fun onAnimationStart(p0: Animator) {
        mediaFragmentCore.doOnMediaViewBinding(action = SelectionContainerShow)
    }

    override fun onAnimationEnd(p0: Animator) {
        if (!isReveal) {
            mediaFragmentCore.doOnMediaViewBinding(action = SelectionContainerHide)
        }
    }

    override fun onAnimationCancel(p0: Animator) {}

    override fun onAnimationRepeat(p0: Animator) {}

}
