package app.state

import androidx.lifecycle.SavedStateHandle
import app.observable.PropertySetter
import kotlin.reflect.KProperty

public class SavedStateDelegate(
    private val key: String,
    private val savedStateHandle: (Any?) -> SavedStateHandle,
    private val initialValue: (Any?) -> Any?
) : PropertySetter<Any?, Any?> {
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        savedStateHandle(thisRef).set(key, value)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // A stored null counts as missing, so initialValue runs and its result is written back for
        // later reads.
        return savedStateHandle(thisRef).get<Any>(key) ?: run {
            val default = initialValue(thisRef)
            savedStateHandle(thisRef)[key] = default
            default
        }
    }
}
