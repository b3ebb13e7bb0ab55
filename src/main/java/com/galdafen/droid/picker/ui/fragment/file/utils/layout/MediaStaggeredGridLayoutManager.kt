/*
 * Vertical staggered grid that lets items move between spans to close gaps left by items of
 * different heights.
 */
package com.galdafen.droid.picker.ui.fragment.file.utils.layout

import androidx.recyclerview.widget.StaggeredGridLayoutManager

internal class MediaStaggeredGridLayoutManager(spanCount: Int) : StaggeredGridLayoutManager(
    spanCount,
    VERTICAL
) {
    init {
        gapStrategy = GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
    }
}
