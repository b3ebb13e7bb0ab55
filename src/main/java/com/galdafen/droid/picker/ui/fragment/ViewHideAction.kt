/*
 * Makes the primary progress view fully transparent and then hides it.
 */
package com.galdafen.droid.picker.ui.fragment

import app.binding2.MultiCardBinding

internal object ViewHideAction : (MultiCardBinding) -> Unit {

    override fun invoke(binding: MultiCardBinding) {
        binding.primaryProgress.alpha = 0.0f
        binding.primaryProgress.hide()
    }
}
