/*
 * A function object that returns the provider's savedStateHandle and can be passed wherever a
 * (SavedStateProvider) -> SavedStateHandle is expected.
 */
package app.androidext

import androidx.lifecycle.SavedStateHandle
import app.state.SavedStateProvider

object SavedStateHandleGetter : (SavedStateProvider) -> SavedStateHandle {
    override fun invoke(provider: SavedStateProvider): SavedStateHandle =
        provider.savedStateHandle
}
