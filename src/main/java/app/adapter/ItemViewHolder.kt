package app.adapter

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.playback.EventCallback

/**
 * The one base of the app's list item holders. The adapter's helper binds it to an item (or,
 * with no item yet, to a position), resets it when it is recycled, and is its owner: events the
 * holder dispatches reach the adapter's listeners through it.
 */
abstract class ItemViewHolder(open val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {

    enum class State { UNKNOWN, ENABLED, DISABLED }

    private var owner: EventCallback? = null

    /** The item bound last; null while none is. */
    var item: Any? = null
        private set

    val isBound: Boolean
        get() = item != null

    var isAttached: Boolean = false
        private set

    fun setOwner(owner: EventCallback?) {
        this.owner = owner
    }

    fun setAttached(attached: Boolean) {
        isAttached = attached
        if (attached) item?.let(::attach) else detach()
    }

    /** Binds an item. */
    fun bindPayload(payload: Any) {
        item = payload
        bind(payload)
    }

    /** A position whose item is not there yet. */
    fun bindPosition(position: Int) {
        item = null
        unbind(position)
    }

    fun reset() {
        recycle(item)
        item = null
    }

    /** Sends an event about the bound item to the adapter's listeners. */
    fun dispatchEvent(action: String, extras: Bundle? = null) {
        val boundItem = item ?: return
        owner?.onEvent(action, bindingAdapterPosition, boundItem, extras)
    }

    open fun bind(item: Any) {}

    open fun unbind(position: Int) {}

    open fun recycle(item: Any?) {}

    open fun isVisible(item: Any?): Boolean = true

    open fun attach(item: Any) {}

    open fun detach() {}

    open fun setSelectedState(selected: Boolean) {}
}
