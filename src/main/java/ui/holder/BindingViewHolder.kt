package ui.holder

import androidx.viewbinding.ViewBinding
import app.adapter.ItemViewHolder

/**
 * An item holder with a typed binding and a typed item (a collection of a collection list).
 */
abstract class BindingViewHolder<VB : ViewBinding, T : Any>(override val binding: VB) : ItemViewHolder(binding) {

    @Suppress("UNCHECKED_CAST")
    final override fun bind(item: Any) {
        bindItem(item as T)
    }

    abstract fun bindItem(item: T)

    /** The user chose this item: the adapter hears it as a click event. */
    protected fun dispatchItemClick(item: T) {
        dispatchEvent(ACTION_ITEM_CLICK)
    }

    companion object {
        const val ACTION_ITEM_CLICK = "collection_key_click_item"
    }
}
