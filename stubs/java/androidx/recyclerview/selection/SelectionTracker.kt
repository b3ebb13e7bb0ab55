// Stand-in for androidx.recyclerview:recyclerview-selection (not served by Maven Central): keeps the
// selected keys of a RecyclerView's adapter, asks its predicate before each change, tells its
// observers and redraws the changed item. No touch or band gestures: the app selects through
// select()/deselect().
package androidx.recyclerview.selection

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the selected keys in a LinkedHashSet and, after each accepted change, calls every observer
 * and then notifyItemChanged. The selectionId and storage given to the Builder are ignored, so
 * nothing saves the selection, unlike the library, whose tracker can save and restore it with
 * them.
 */
class SelectionTracker<K> private constructor(
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val predicate: SelectionPredicate<K>
) {
    private val selection = LinkedHashSet<K>()
    private val observers = ArrayList<SelectionObserver<K>>()

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun isSelected(key: K?): Boolean = key != null && key in selection

    fun select(key: K): Boolean = setState(key, true)

    fun deselect(key: K): Boolean = setState(key, false)

    private fun setState(key: K, selected: Boolean): Boolean {
        if ((key in selection) == selected || !predicate.canSetStateForKey(key, selected)) return false
        if (selected) {
            if (!predicate.canSelectMultiple()) selection.toList().forEach { deselect(it) }
            selection.add(key)
        } else {
            selection.remove(key)
        }
        observers.toList().forEach { it.onItemStateChanged(key, selected) }
        val position = keyProvider.getPosition(key)
        if (position >= 0 && position != RecyclerView.NO_POSITION) recyclerView.adapter?.notifyItemChanged(position)
        return true
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
        abstract fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean
        abstract fun canSelectMultiple(): Boolean
    }

    abstract class SelectionObserver<K> {
        open fun onItemStateChanged(key: K, selected: Boolean) {}
    }

    class Builder<K>(
        selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        detailsLookup: ItemDetailsLookup<K>,
        storage: StorageStrategy<K>
    ) {
        private var predicate: SelectionPredicate<K>? = null

        fun withBandPredicate(bandPredicate: BandPredicate): Builder<K> = this

        fun withSelectionPredicate(predicate: SelectionPredicate<K>): Builder<K> = apply { this.predicate = predicate }

        fun build(): SelectionTracker<K> = SelectionTracker(recyclerView, keyProvider, predicate ?: object : SelectionPredicate<K>() {
            override fun canSetStateForKey(key: K, nextState: Boolean) = true
            override fun canSetStateAtPosition(position: Int, nextState: Boolean) = true
            override fun canSelectMultiple() = true
        })
    }
}
