/*
 * Makes the processing view fully transparent and then hides it; this runs when its fade-out
 * animation ends.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding
import visibility.hide

internal object ProcessingViewHide : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.processingView.alpha = 0.0f
        binding.processingView.hide()
    }
}
