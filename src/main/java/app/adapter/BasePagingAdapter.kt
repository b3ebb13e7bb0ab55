/*
 * Builds a paging adapter on PagingDataAdapter and routes every RecyclerView lifecycle callback
 * through a lazily created ItemAdapter helper. Each framework override casts its holder to
 * ItemViewHolder and forwards it to an open method. That method first runs the superclass behavior
 * and then notifies the helper, so a subclass can extend a step without repeating the cast. Page
 * updates from the paging library also reach the helper, through a listener registered at
 * construction.
 */
package app.adapter

import adapter2.ItemAdapter
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.playback.EventCallback
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * [PagingDataAdapter] custom adapter base with shared ItemAdapter helper
 */
abstract class BasePagingAdapter<T : Any>(
    diffCallback: DiffUtil.ItemCallback<T>,
    mainDispatcher: CoroutineContext = Dispatchers.Main,
    workerDispatcher: CoroutineContext = Dispatchers.Default,
) : PagingDataAdapter<T, ViewHolder>(
    diffCallback,
    mainDispatcher,
    workerDispatcher
),
    AdapterContract {

    /**
     * Created on first access rather than in the constructor, so an overridden createHelper runs
     * after a subclass is initialized as long as nothing reads the helper during construction. The
     * init block below only reads it inside a listener.
     */
    private val helper by lazy { createHelper() }

    init {
        // Lets the helper react whenever a new set of pages is presented
        addOnPagesUpdatedListener {
            helper.release()
        }
    }

    fun getStateMap() = helper.getHolders()

    /**
     * PagingDataAdapter.getItem can return null for a placeholder position. It also marks the
     * position as accessed, which may make the pager load more pages.
     */
    final override fun getItemAt(position: Int) = getItem(position)
    /**
     * Binding of view holder is separated with the main binding required by the [PagingDataAdapter] interface
     */
    open fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        helper.onBindHolder(holder, position)
    }

    open fun bindViewHolderWithPayloads(holder: ItemViewHolder, position: Int, payloads: List<Any>) {
        // When the helper cannot apply these payloads, the default adapter path rebinds the whole
        // item. For RecyclerView.Adapter that ends in onBindViewHolder(holder, position) and
        // therefore in bindViewHolder.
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

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A holder that is not an ItemViewHolder makes this cast throw ClassCastException, and the
        // same holds for every override below.
        bindViewHolder(holder as ItemViewHolder, position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, list: MutableList<Any>) {
        bindViewHolderWithPayloads(holder as ItemViewHolder, position, list)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        helper.onDetachedFromRecyclerView(recyclerView)
    }

    open fun handleFailedToRecycle(holder: ItemViewHolder): Boolean {
        // The superclass result is taken first, and the helper call sits before || so it always
        // runs; the holder counts as handled if either side returns true.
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

    fun removeListener(listener: EventCallback) {
        helper.removeListener(listener)
    }

    open fun createHelper() = ItemAdapter(this@BasePagingAdapter)
}
