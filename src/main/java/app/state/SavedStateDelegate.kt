/*
 * Stores a property in a SavedStateHandle under a fixed key. The handle and the default come from
 * the owning object on each access.
 */
package app.state

import androidx.lifecycle.SavedStateHandle
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

public class SavedStateDelegate<R, T>(
    private val key: String,
    private val savedStateHandle: (R) -> SavedStateHandle,
    private val initialValue: (R) -> T
) : ReadWriteProperty<R, T> {
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        savedStateHandle(thisRef).set(key, value)
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        // A missing or null entry gets the default computed and stored, so later reads return it.
        return savedStateHandle(thisRef).get<T>(key) ?: run {
            val default = initialValue(thisRef)
            savedStateHandle(thisRef)[key] = default
            default
        }
    }
}
