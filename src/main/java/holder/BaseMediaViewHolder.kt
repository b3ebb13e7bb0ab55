package holder

import adapterbase.ConfigurableAdapter
import android.view.View
import androidx.viewbinding.ViewBinding
import app.log.logAndRethrow
import base.ItemViewHolder
import com.galdafen.droid.picker.ui.data.config.MediaSelectionConfig
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import mediastatus.MediaStatus

abstract class BaseMediaViewHolder(
    viewBinding: ViewBinding
) : ItemViewHolder(viewBinding), View.OnClickListener {
    /**
     * This starts as UNKNOWN so the first setEnabled call always reaches onEnabledChanged, whether
     * it passes true or false.
     */
    private var state: ItemViewHolder.State = ItemViewHolder.State.UNKNOWN

    override fun detach() {
        super.detach()
        state = ItemViewHolder.State.UNKNOWN // Reset enabled state
    }

    /**
     * Called with every [status] passed to [dispatchStatus].
     * Subclasses can override this to display selection, error states, etc.
     */
    protected open fun onStatusChanged(status: MediaStatus) {

    }

    protected open fun onEnabledChanged(enabled: Boolean) {

    }

    /**
     * Retrieve the [MediaTheme] from the adapter.
     * Throws if not set.
     */
    val theme: MediaTheme
        get() = ((bindingAdapter as? ConfigurableAdapter)?.theme ?: logAndRethrow(
            IllegalArgumentException("Invalid media theme found!"), tag = TAG
        ))

    /**
     * Retrieve the [MediaSelectionConfig] from the adapter.
     * Throws if not set.
     */
    val config: MediaSelectionConfig
        get() = ((bindingAdapter as? ConfigurableAdapter)?.config ?: logAndRethrow(
            IllegalArgumentException("Invalid selection config found!"), tag = TAG
        ))


    /**
     * Every status is forwarded without filtering, so sending the same status twice runs the
     * subclass handler twice.
     */
    fun dispatchStatus(status: MediaStatus) {
        onStatusChanged(status)
    }

    /**
     * This only notifies on an actual change. Repeated calls with the same value do nothing until
     * detach resets the state.
     */
    fun setEnabled(value: Boolean) {
        val newState = if (value) ItemViewHolder.State.ENABLED else ItemViewHolder.State.DISABLED
        if (state != newState) {
            state = newState
            onEnabledChanged(value)
        }
    }

    companion object {
        private const val TAG = "bcl_file_picker"
    }
}
