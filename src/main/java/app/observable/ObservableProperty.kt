/*
 * Holds one value behind Kotlin's delegated getValue and setValue, letting subclasses veto each
 * write in beforeChange and react to it in afterChange, which receives the old and new values.
 */
package app.observable

import kotlin.reflect.KProperty

abstract class ObservableProperty(initialValue: Any?) : PropertySetter {
    private var value: Any? = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val oldValue = this.value
        // A false result leaves the stored value unchanged and skips afterChange.
        if (!beforeChange(property, oldValue, value)) return
        this.value = value
        afterChange(property, oldValue, value)
    }

    protected open fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {}
    protected abstract fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
