package component

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * What the onboarding activity shares with its pages: the consent check, whether the internet is
 * reachable, and the subscription's price and free-trial offer from billing.
 */
class DataViewModel : ViewModel() {
    private val checked = MutableLiveData<Boolean>()
    private val online = MutableLiveData<Boolean>()

    /** The monthly price text of the base plan. */
    val price = MutableLiveData<String>()

    /** The free-trial offer's id, or null when the subscription has no trial. */
    val trialOffer = MutableLiveData<String?>()

    fun checkedLiveData(): MutableLiveData<Boolean> = checked

    fun subscribedLiveData(): MutableLiveData<Boolean> = online
}
