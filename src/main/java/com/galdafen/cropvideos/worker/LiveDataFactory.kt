/*
 * Supplies the initial value for CustomWorker's lazy holder: a new MutableLiveData of WorkInfo
 * with no value set.
 */
package com.galdafen.cropvideos.worker

import androidx.lifecycle.MutableLiveData
import androidx.work.WorkInfo

internal class LiveDataFactory : () -> MutableLiveData<WorkInfo> {

    override fun invoke(): MutableLiveData<WorkInfo> {
        return MutableLiveData<WorkInfo>()
    }
}
