/*
 * Readies the processing view for a fade-in: alpha is set to zero, the downloading message goes
 * into the status text, and the view is made visible, so the animation starts from invisible.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding
import res.StringIds
import visibility.show

internal class ProcessingViewSetup(private val core: MediaFragmentCore) : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.processingView.alpha = 0.0f
        binding.statusText.text = core.getString(StringIds.downloading_message)
        binding.processingView.show()
    }
}
