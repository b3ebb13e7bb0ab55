/*
 * Casts the factory's result to ViewModelStoreOwner on each call; any other result, null included,
 * throws.
 */
package com.galdafen.droid.picker.ui.fragment

import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreOwnerProvider(private val factory: () -> Any?) :
    () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = factory() as ViewModelStoreOwner
}
