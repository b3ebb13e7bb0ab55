/*
 * Hides the selection container frame layout; run when a non-reveal selection animation ends.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding
import visibility.hide

internal object SelectionContainerHide : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.selectionContainerFrameLayout.hide()
    }
}
