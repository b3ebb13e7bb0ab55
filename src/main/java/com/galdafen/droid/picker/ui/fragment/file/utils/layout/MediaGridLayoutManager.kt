/*
 * Lays items out in a vertical grid with spanCount columns. The span lookup asks the
 * RecyclerView's current adapter for each position's view type, so full-row items stretch across
 * every column.
 */
package com.galdafen.droid.picker.ui.fragment.file.utils.layout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class MediaGridLayoutManager(
    recyclerView: RecyclerView,
    spanCount: Int
) : GridLayoutManager(
    recyclerView.context,
    spanCount,
    VERTICAL,
    false
) {
    init {
        spanSizeLookup = MediaGridSpanSizeLookup(recyclerView, spanCount)
    }

    internal class MediaGridSpanSizeLookup(
        private val recyclerView: RecyclerView,
        private val spanCount: Int
    ) : SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Until an adapter is attached, every position takes a single column.
            val adapter = recyclerView.adapter ?: return 1
            // Items with view type -1 take the whole row
            return if (adapter.getItemViewType(position) == -1)
                // With spanCount 3, such an item fills all 3 columns.
                spanCount
            else 1
        }
    }
}
