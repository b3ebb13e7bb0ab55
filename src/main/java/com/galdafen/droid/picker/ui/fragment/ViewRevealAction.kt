/*
 * Makes the primary progress view visible but leaves its alpha at zero, so it stays transparent.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding

internal object ViewRevealAction : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.primaryProgress.alpha = 0.0f
        binding.primaryProgress.show()
    }
}
