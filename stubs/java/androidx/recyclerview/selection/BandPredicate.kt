// Stand-in for androidx.recyclerview:recyclerview-selection (not served by Maven Central): where a
// band (drag) selection may start; this stand-in has no band selection.
package androidx.recyclerview.selection

import androidx.recyclerview.widget.RecyclerView

abstract class BandPredicate {
    class NonDraggableArea(recyclerView: RecyclerView, detailsLookup: ItemDetailsLookup<*>) : BandPredicate()
}
