/*
 * Ends the processing-view fade-out: when the animation ends it hides the view and clears the
 * core's download-in-progress flag. The start, cancel and repeat callbacks do nothing.
 */
package com.galdafen.droid.picker.ui.fragment

import android.animation.Animator

internal class ProcessingHideListener(private val core: MediaFragmentCore) : Animator.AnimatorListener {

    override fun onAnimationEnd(p0: Animator) {
        core.doOnMediaViewBinding(action = ProcessingViewHide)
        core.isDownloadInProgress = false
    }

    override fun onAnimationStart(p0: Animator) {}

    override fun onAnimationCancel(p0: Animator) {}

    override fun onAnimationRepeat(p0: Animator) {}

}
