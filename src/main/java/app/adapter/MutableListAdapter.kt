/*
 * Keeps its own ArrayList of items behind a RecyclerView adapter and exposes it read-only through
 * the List interface. Edits go through addItem, moveItem, removeItem, setItems and clear. An edit
 * changes the backing list first, then sends the matching fine-grained notify call, then calls
 * release on the shared ItemAdapter helper. Lifecycle callbacks are cast to ItemViewHolder and
 * forwarded to open methods that run the superclass step before the helper.
 */
package app.adapter

import adapter2.ItemAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.playback.EventCallback

import bcl.util.moveItem

/**
 * RecyclerView adapter base that keeps its own item list and exposes it as a read-only [List].
 */
abstract class MutableListAdapter : RecyclerView.Adapter<ViewHolder>(),
    AdapterContract,
    List<Any> {
    /**
     * This one list backs both the List view and getItemCount, so size, get and the adapter's item
     * count always agree.
     */
    private val items by lazy { ArrayList<Any>() }

    private val helper by lazy { createHelper() }

    final override val size get() = itemCount

    final override fun contains(element: Any) = element in items

    final override fun containsAll(elements: Collection<Any>) =
        items.containsAll(elements)

    final override fun indexOf(element: Any): Int = items.indexOf(element)

    final override fun isEmpty() = items.isEmpty()

    final override fun iterator() = items.iterator()

    final override fun lastIndexOf(element: Any): Int = items.lastIndexOf(element)

    final override fun listIterator(): ListIterator<Any> = items.listIterator()

    final override fun listIterator(index: Int): ListIterator<Any> = items.listIterator(index)

    final override fun getItemAt(position: Int): Any = items[position]

    fun clear() {
        // The size is captured before clearing so the removal notice covers the old range; for
        // example, 3 items give notifyItemRangeRemoved(0, 3). An already empty list sends nothing
        // and skips release.
        val count = items.size
        items.clear()
        if (count > 0) {
            notifyItemRangeRemoved(0, count)
            helper.release()
        }
    }

    final override fun get(index: Int) = items[index]

    final override fun getItemCount(): Int = items.size

    final override fun subList(fromIndex: Int, toIndex: Int) = items.subList(fromIndex, toIndex)

    /**
     * Binding of view holder is separated with the main binding required by the [RecyclerView.Adapter] interface
     */
    open fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        helper.onBindHolder(holder, position)
    }

    open fun bindViewHolderWithPayloads(holder: ItemViewHolder, position: Int, payloads: List<Any>) {
        if (!helper.canUpdateWithPayloads(holder, position, payloads)) {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun addListener(listener: EventCallback) {
        helper.addListener(listener)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        helper.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        bindViewHolderWithPayloads(holder as ItemViewHolder, position, payloads)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        helper.onDetachedFromRecyclerView(recyclerView)
    }

    open fun handleFailedToRecycle(holder: ItemViewHolder): Boolean {
        val handled = super.onFailedToRecycleView(holder)
        return helper.onFailedToRecycleView(holder) || handled
    }

    override fun onFailedToRecycleView(holder: ViewHolder): Boolean {
        return handleFailedToRecycle(holder as ItemViewHolder)
    }

    open fun attachViewHolder(holder: ItemViewHolder) {
        super.onViewAttachedToWindow(holder)
        helper.onHolderAttached(holder)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        attachViewHolder(holder as ItemViewHolder)
    }

    open fun detachViewHolder(holder: ItemViewHolder) {
        super.onViewDetachedFromWindow(holder)
        helper.onHolderDetached(holder)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        detachViewHolder(holder as ItemViewHolder)
    }

    open fun recycleViewHolder(holder: ItemViewHolder) {
        super.onViewRecycled(holder)
        helper.unbindHolder(holder)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        recycleViewHolder(holder as ItemViewHolder)
    }

    fun addItem(item: Any) {
        items += item
        // After appending, lastIndex is the new item's position. For example, a list of 2 grows to
        // 3 and index 2 is reported as inserted.
        notifyItemInserted(items.lastIndex)
        helper.release()
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        items.moveItem(fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        helper.release()
    }

    fun removeItem(item: Any) {
        // Only the first equal occurrence is removed. An item not in the list leaves everything
        // untouched, including the helper.
        val index = items.indexOf(item)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
            helper.release()
        }
    }

    fun setItems(items: List<Any>, clearExisting: Boolean = false) {
        // With clearExisting, the old rows are removed and announced before anything is added, so
        // the insertion below starts at position 0.
        if (clearExisting && this.items.isNotEmpty()) {
            val currentSize = this.items.size
            this.items.clear()
            notifyItemRangeRemoved(0, currentSize)
        }
        // An empty new list still releases the helper, whether or not the old rows were cleared.
        if (items.isEmpty()) {
            helper.release()
            return
        }
        // This local shadows getItemCount and holds the insertion start; for example, 4 existing
        // items plus 3 new ones give notifyItemRangeInserted(4, 3).
        val itemCount = this.items.size
        this.items.addAll(items)
        notifyItemRangeInserted(itemCount, items.size)
        helper.release()
    }

    fun removeListener(listener: EventCallback) {
        helper.removeListener(listener)
    }

    open fun createHelper() = ItemAdapter(this@MutableListAdapter)
}
