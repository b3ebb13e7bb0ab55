/*
 * ViewModel that only holds the SavedStateHandle it is constructed with.
 */
package app.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

internal class SavedStateViewModel(val handle: SavedStateHandle) : ViewModel()
