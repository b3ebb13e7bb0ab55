/*
 * Applies one animation step to the selection container and publishes its visible offset.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding

internal class SelectionTranslationUpdate(
    private val fraction: Float,
    private val maxOffset: Int,
    private val core: MediaFragmentCore
) : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        // For example, fraction 0.25 with maxOffset 400 gives translationY 300 and a published
        // offset of 100, truncated to an Int.
        binding.selectionContainerFrameLayout.translationY = (1.0f - fraction) * maxOffset
        core.selectionOffsetOf.value = (fraction * maxOffset).toInt()
    }
}
