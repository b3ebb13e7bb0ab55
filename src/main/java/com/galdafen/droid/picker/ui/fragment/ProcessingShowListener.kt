/*
 * Prepares the processing view as its fade-in starts: it resets alpha to zero, sets the
 * downloading text and makes the view visible. The other callbacks do nothing.
 */
package com.galdafen.droid.picker.ui.fragment

import android.animation.Animator

internal class ProcessingShowListener(private val core: MediaFragmentCore) : Animator.AnimatorListener {

    override fun onAnimationStart(p0: Animator) {
        core.doOnMediaViewBinding(
            action = ProcessingViewSetup(core = core)
        )
    }

    override fun onAnimationEnd(p0: Animator) {}

    override fun onAnimationCancel(p0: Animator) {}

    override fun onAnimationRepeat(p0: Animator) {}
}
