/*
 * Supplies view-model creation extras: the producer's result if present, otherwise the owner's
 * default extras, otherwise an empty set.
 */
package com.galdafen.droid.picker.ui.fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasProvider(
    private val producer: (() -> Any?)?,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * A producer result that is not CreationExtras throws on the cast. The lazy owner is resolved
     * only when the producer is absent or returns null.
     */
    override fun invoke(): CreationExtras =
        producer?.invoke() as CreationExtras? ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
}
