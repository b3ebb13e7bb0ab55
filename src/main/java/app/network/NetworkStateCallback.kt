/*
 * Turns connectivity callbacks into a Boolean in the given MutableLiveData. onAvailable passes
 * true, and onLosing, onLost and onUnavailable pass false. Each one calls the superclass first and
 * then setIfChanged.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData
import app.livedata.setIfChanged

class NetworkStateCallback(
    private val liveData: MutableLiveData<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        liveData.setIfChanged(true)
    }

    /**
     * A network that is only about to drop already counts as offline here.
     */
    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        liveData.setIfChanged(false)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        liveData.setIfChanged(false)
    }

    override fun onUnavailable() {
        super.onUnavailable()
        liveData.setIfChanged(false)
    }
}
