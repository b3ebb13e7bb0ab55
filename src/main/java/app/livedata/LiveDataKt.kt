package app.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.androidext.isOnMainThread

infix fun LiveData<*>.hasValue(other: Any?) =
  this.value == other

fun <T> LiveData<T>.observeWith(owner: LifecycleOwner, observer: (T)->Unit) =
  observe(owner, observer)

/**
 * Only sets new data if it is different than before when [force] is not true
 *
 * [force] when true, always sets new data in format of: [LiveData.setValue] if on main thread, [LiveData.postValue] otherwise.
 *
 * @return true if data has been set.
 * */
fun <T> MutableLiveData<T>.setIfChanged(newValue: T, force: Boolean = false): Boolean {
  // Compares with equals; setting null over null returns false unless forced.
  return if(!force && this hasValue newValue) {
    false
  } else {
    // setValue is only allowed on the main thread; postValue applies later, so value may still be
    // old after true is returned.
    if(isOnMainThread()) value = newValue
    else postValue(newValue)
    true
  }
}
