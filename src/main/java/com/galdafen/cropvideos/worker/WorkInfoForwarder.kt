package com.galdafen.cropvideos.worker

import androidx.lifecycle.MutableLiveData
import androidx.work.WorkInfo
import app.livedata.setIfChanged

// api to forward work info  into live data holder
internal class WorkInfoForwarder : (List<WorkInfo>) -> Unit {

    // forward the first work info, if any
    override fun invoke(list: List<WorkInfo>) {

        // Relies on LiveDataFactory producing a MutableLiveData.
        val liveData = CustomWorker.getWorkInfoLiveData() as MutableLiveData<WorkInfo>

        // An empty list keeps the previous value. Only the first entry is forwarded.
        val firstElement = list.firstOrNull() ?: return

        liveData.setIfChanged(firstElement)
    }
}
