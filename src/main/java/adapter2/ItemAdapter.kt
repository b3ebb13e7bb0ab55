/*
 * Forwards AdapterContract calls to the wrapped instance and keeps a position-sorted record of the
 * holders it has bound. onBindHolder looks up the item for a position and hands it to bindHolder,
 * which makes this adapter the holder's owner and records it, while unbindHolder resets the holder
 * and drops it again. Events arriving through onEvent are passed on to every registered listener.
 */
package adapter2

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AdapterContract
import app.playback.EventCallback
import app.adapter.ItemViewHolder
import java.util.TreeMap

open class ItemAdapter(private val adapterCompat: AdapterContract): AdapterContract by adapterCompat, EventCallback {

    /**
     * Keyed by bindingAdapterPosition, so binding a second holder at the same index replaces the
     * first.
     */
    private val holders = TreeMap<Int, ItemViewHolder>()
    /**
     * Created on first use; being a set, adding the same listener twice registers it once.
     */
    private val listeners by lazy { HashSet<EventCallback>() }


    open fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Do nothing
    }

    open fun onHolderAttached(holder: ItemViewHolder) {
        holder.setAttached(true)
    }

    open fun onFailedToRecycleView(holder: ItemViewHolder): Boolean { return false }

    override fun getItemAt(position: Int) = adapterCompat.getItemAt(position)

    open fun onBindHolder(holder: ItemViewHolder, position: Int) {
        bindHolder(holder, position, getItemAt(position))
    }

    open fun canUpdateWithPayloads(holder: ItemViewHolder, position: Int, payloads: List<Any>) = false

    open fun bindHolder(holder: ItemViewHolder, position: Int, payload: Any?) {
        // Read before binding; this index, not the position argument, keys the map.
        val index = holder.bindingAdapterPosition
        holder.setOwner(this)

        // A null item falls back to binding by position.
        payload?.let { holder.bindPayload(it) } ?: holder.bindPosition(position)
        this.holders[index] = holder
    }

    open fun onHolderDetached(holder: ItemViewHolder) {
        holder.setAttached(false)
    }

    open fun unbindHolder(holder: ItemViewHolder) {
        holder.reset()
        holder.setOwner(null)
        holders.remove(holder.bindingAdapterPosition)
    }

    open fun release() {
        // Do nothing
    }

    open fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Do nothing
    }

    /**
     * Returns the live map, so later binds and unbinds show through.
     */
    fun getHolders(): Map<Int, ItemViewHolder> {
        return holders
    }

    fun addListener(listener: EventCallback) {
        listeners.add(listener)
    }

    fun removeListener(listener: EventCallback) {
        listeners.remove(listener)
    }

    final override fun onEvent(action: String, code: Int, item: Any, extra: Bundle?) {
        listeners.forEach { listener ->
            listener.onEvent(action, code, item, extra)
        }
    }
}
