// Stand-in for androidx.paging 3 (not served by Maven Central): a RecyclerView adapter that shows
// the items of the PagingData it is given, loads the next page when an item near the end is read,
// reloads from a new PagingSource on refresh(), and reports its load states. No placeholders.
package androidx.paging

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.CoroutineContext

/**
 * Runs one PagingData at a time in a loop inside submitData: each refresh or append loads a page,
 * rebuilds the items from all pages, diffs them against the shown list and notifies listeners.
 * Unlike androidx.paging, both dispatcher arguments are ignored, so the diff runs on the caller's
 * thread, and nothing is ever prepended.
 */
abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    mainDispatcher: CoroutineContext = Dispatchers.Main,
    workerDispatcher: CoroutineContext = Dispatchers.Default
) : RecyclerView.Adapter<VH>() {

    private enum class Command { REFRESH, APPEND }

    private val commands = Channel<Command>(Channel.UNLIMITED)
    private val loadStateListeners = ArrayList<(CombinedLoadStates) -> Unit>()
    private val pagesUpdatedListeners = ArrayList<() -> Unit>()
    private var items: List<T> = emptyList()
    private var prefetchDistance = 0
    private var canAppend = false
    private var appendPending = false
    private var lastAccessed: Int? = null
    private var states = CombinedLoadStates(LoadState.NotLoading(false), LoadState.NotLoading(false), LoadState.NotLoading(false))

    /** Shows the given data until it is cancelled (as collectLatest does when new data comes). */
    suspend fun submitData(pagingData: PagingData<T>) {
        val config = pagingData.config
        prefetchDistance = config.prefetchDistance
        val pages = ArrayList<PagingSource.LoadResult.Page<Any, Any>>()
        var source = pagingData.sourceFactory()
        var key: Any? = pagingData.initialKey
        var nextKey: Any? = null
        var command = Command.REFRESH
        while (true) {
            val append = command == Command.APPEND
            val params: PagingSource.LoadParams<Any> = if (append) {
                setStates(CombinedLoadStates(states.refresh, states.prepend, LoadState.Loading))
                PagingSource.LoadParams.Append(nextKey!!, config.pageSize, config.enablePlaceholders)
            } else {
                setStates(CombinedLoadStates(LoadState.Loading, LoadState.NotLoading(false), LoadState.NotLoading(false)))
                PagingSource.LoadParams.Refresh(key, config.initialLoadSize, config.enablePlaceholders)
            }
            when (val result = source.load(params)) {
                is PagingSource.LoadResult.Page -> {
                    if (!append) pages.clear()
                    pages.add(result)
                    nextKey = result.nextKey
                    canAppend = nextKey != null
                    show(pagingData.transform(pages.flatMap { it.data }, nextKey == null))
                    val done = LoadState.NotLoading(nextKey == null)
                    setStates(CombinedLoadStates(if (append) states.refresh else LoadState.NotLoading(false), LoadState.NotLoading(true), done))
                }
                is PagingSource.LoadResult.Error -> {
                    canAppend = false
                    val error = LoadState.Error(result.throwable)
                    setStates(
                        if (append) CombinedLoadStates(states.refresh, states.prepend, error)
                        else CombinedLoadStates(error, LoadState.NotLoading(false), LoadState.NotLoading(false))
                    )
                }
            }
            appendPending = false
            command = nextCommand()
            if (command == Command.REFRESH) {
                source.invalidate()
                key = source.getRefreshKey(PagingState(pages.toList(), lastAccessed, config, 0))
                source = pagingData.sourceFactory()
            }
        }
    }

    private suspend fun nextCommand(): Command {
        while (true) {
            // Still within the prefetch distance of the end after the last page: load the next.
            if (canAppend && (lastAccessed ?: -1) >= items.size - 1 - prefetchDistance) return Command.APPEND
            val command = commands.receive()
            if (command == Command.REFRESH || canAppend) return command
        }
    }

    private fun show(newItems: List<T>) {
        val old = items
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(o: Int, n: Int) = diffCallback.areItemsTheSame(old[o], newItems[n])
            override fun areContentsTheSame(o: Int, n: Int) = diffCallback.areContentsTheSame(old[o], newItems[n])
            override fun getChangePayload(o: Int, n: Int) = diffCallback.getChangePayload(old[o], newItems[n])
        })
        items = newItems
        diff.dispatchUpdatesTo(this)
        pagesUpdatedListeners.toList().forEach { it() }
    }

    private fun setStates(newStates: CombinedLoadStates) {
        states = newStates
        loadStateListeners.toList().forEach { it(newStates) }
    }

    /** Reading an item near the end loads the next page. */
    protected fun getItem(position: Int): T? {
        lastAccessed = position
        if (canAppend && !appendPending && position >= items.size - 1 - prefetchDistance) {
            appendPending = true
            commands.trySend(Command.APPEND)
        }
        return items.getOrNull(position)
    }

    /** The items shown now. */
    fun snapshot(): List<T?> = items.toList()

    fun refresh() {
        commands.trySend(Command.REFRESH)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The library calls a new listener at once with the current states; this stub calls it only on
     * the next change.
     */
    fun addLoadStateListener(listener: (CombinedLoadStates) -> Unit) {
        loadStateListeners.add(listener)
    }

    fun removeLoadStateListener(listener: (CombinedLoadStates) -> Unit) {
        loadStateListeners.remove(listener)
    }

    fun addOnPagesUpdatedListener(listener: () -> Unit) {
        pagesUpdatedListeners.add(listener)
    }
}
