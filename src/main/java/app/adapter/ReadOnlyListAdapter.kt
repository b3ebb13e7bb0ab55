/*
 * Backs a ListAdapter with a read-only List view, so callers can query the submitted items
 * directly while ListAdapter diffs new lists with the given DiffUtil callback. Every List method
 * reads currentList, which is the list last committed by the differ rather than one still being
 * diffed. Once a new list is committed, onCurrentListChanged calls release on the lazily created
 * ItemAdapter helper. Lifecycle callbacks are cast to ItemViewHolder and passed through open
 * methods that run the superclass step before the helper.
 */
package app.adapter

import adapter2.ItemAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.playback.EventCallback


/**
 * RecyclerView adapter base with shared ItemAdapter helper and read-only List behavior.
 */
abstract class ReadOnlyListAdapter(diffCallback: DiffUtil.ItemCallback<Any>) :
    ListAdapter<Any, RecyclerView.ViewHolder>(diffCallback),
    AdapterContract,
    List<Any> {

    private val helper by lazy { createHelper() }

    /**
     * itemCount is ListAdapter's count of currentList, so size always equals the number of
     * elements the List view returns.
     */
    final override val size get() = itemCount

    final override fun contains(element: Any) = element in currentList

    final override fun containsAll(elements: Collection<Any>) =
        currentList.containsAll(elements)

    final override fun indexOf(element: Any) = currentList.indexOf(element)

    final override fun isEmpty() = currentList.isEmpty()

    final override fun iterator() = currentList.iterator()

    final override fun lastIndexOf(element: Any) = currentList.lastIndexOf(element)

    final override fun listIterator() = currentList.listIterator()

    final override fun listIterator(index: Int) = currentList.listIterator(index)

    /**
     * getItem and get both index currentList, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    final override fun getItemAt(position: Int): Any = getItem(position)

    final override fun get(index: Int) = currentList[index]

    /**
     * Binding of view holder is separated with the main binding required by the [RecyclerView.Adapter] interface
     */
    open fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        helper.onBindHolder(holder, position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindViewHolder(holder as ItemViewHolder, position)
    }

    open fun bindViewHolderWithPayloads(holder: ItemViewHolder, position: Int, payloads: List<Any>) {
        if (!helper.canUpdateWithPayloads(holder, position, payloads)) {
            // If the helper does not handle the payload update, this falls back to a full rebind,
            // which reaches bindViewHolder through the two-argument onBindViewHolder above.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        bindViewHolderWithPayloads(holder as ItemViewHolder, position, payloads)
    }

    fun addListener(listener: EventCallback) {
        helper.addListener(listener)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        helper.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCurrentListChanged(
        previousList: MutableList<Any>,
        currentList: MutableList<Any>
    ) {
        // The superclass runs first, so currentList already holds the new items when the helper is
        // released. This is the only place this class releases the helper, because its items
        // change only through submitted lists.
        super.onCurrentListChanged(previousList, currentList)
        helper.release()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        helper.onDetachedFromRecyclerView(recyclerView)
    }

    open fun handleFailedToRecycle(holder: ItemViewHolder): Boolean {
        val handled = super.onFailedToRecycleView(holder)
        // The helper call sits left of || so it runs even when the superclass has already reported
        // the holder as handled.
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

    final override fun subList(fromIndex: Int, toIndex: Int) =
        currentList.subList(fromIndex, toIndex)

    fun removeListener(listener: EventCallback) {
        helper.removeListener(listener)
    }

    open fun createHelper() = ItemAdapter(this@ReadOnlyListAdapter)
}
