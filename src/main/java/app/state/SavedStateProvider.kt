package app.state

import androidx.lifecycle.SavedStateHandle

/**
 * Something that keeps its state in a SavedStateHandle.
 */
interface SavedStateProvider {
    val savedStateHandle: SavedStateHandle
}
