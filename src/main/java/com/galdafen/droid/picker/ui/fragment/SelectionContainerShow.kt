/*
 * Shows the selection container frame layout; run whenever a selection animation starts.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding
import visibility.show

internal object SelectionContainerShow : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.selectionContainerFrameLayout.show()
    }
}
