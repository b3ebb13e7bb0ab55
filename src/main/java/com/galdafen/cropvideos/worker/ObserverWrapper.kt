/*
 * Adapts a plain function to a LiveData Observer. Equality and hash code come from the wrapped
 * function, so two wrappers around the same function instance compare equal.
 */
package com.galdafen.cropvideos.worker

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

internal class ObserverWrapper(private val function: (List<WorkInfo>) -> Unit) : Observer<List<WorkInfo>> {

    val functionDelegate = function

    override fun equals(other: Any?): Boolean {
        return (other is Observer<*>) && (other is ObserverWrapper) && (this.functionDelegate == other.functionDelegate)
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: List<WorkInfo>) {
        function(value)
    }
}
