/*
 * Fills each RecyclerView item's offset rectangle with spacing, picking the arithmetic from the
 * kind of layout manager the list uses. Along the scroll axis, items judged to sit at the list's
 * start or end get the full margin on that outer side, and every inner side gets half, so two
 * neighbours together leave about one margin between them. Grid and staggered layouts also share
 * the cross-axis margin across columns by span index, so the outer columns keep the full margin.
 * Nothing is stored besides margin and type; each call reads the layout manager and the view's
 * layout params afresh.
 */
package com.galdafen.droid.common.widget.recycler.decoration

import android.graphics.Rect
import android.view.View
import androidx.annotation.Keep
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.log.logWarning
import app.log.require

/**
 * margin is written straight into the offset rect, so it is in pixels; type picks which pair of
 * sides is written, where VERTICAL means the sides along the scroll axis and HORIZONTAL the
 * cross-axis sides, so in a horizontal list VERTICAL sets left and right, while the fallback
 * branch for other managers always uses top and bottom.
 */
@Suppress("unused")
class ItemMarginDecoration(
    private val margin: Int,
    private val type: Type = Type.ALL
) : RecyclerView.ItemDecoration() {

    init {
        // Inner sides use margin / 2 with integer division, so an odd margin loses a pixel there:
        // margin 5 gives 2 on each inner side and a 4 pixel gap between neighbours.
        require(margin > 0, "Item margin must be greater than zero.", "bcl_user_interface")
    }

    /** To be used as the type argument of [ItemMarginDecoration] */
    @Keep
    enum class Type {
        /** Apply margin on all sides */
        ALL,

        /** Apply margin only on vertical sides */
        VERTICAL,

        /** Apply margin only on horizontal sides */
        HORIZONTAL
    }

    /**
     * RecyclerView calls this for every child during layout, and the result depends on margin,
     * type, the child's position, the item count and, for grids, its span index and size.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The base implementation sets the rect to zero, so any side the chosen type skips ends up
        // with no offset.
        super.getItemOffsets(outRect, view, parent, state)
        when (val lm = parent.layoutManager) {
            // Without a layout manager no position can be read, so only a warning is logged and
            // every offset stays zero.
            null ->
                logWarning("Can not set item margin. No layout manager is set for this Recyclerview (ID: ${parent.id}).", "bcl_user_interface")
            else -> {
                val itemCount = lm.itemCount
                val position = lm.getPosition(view)
                // GridLayoutManager extends LinearLayoutManager, so its branch must come before
                // the linear one or grids would get single-column spacing;
                // StaggeredGridLayoutManager is a separate type.
                when (lm) {
                    is StaggeredGridLayoutManager -> {
                        // Items whose params are not the staggered type only log a warning and
                        // keep zero offsets.
                        val lp: StaggeredGridLayoutManager.LayoutParams? = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams
                        when (lp) {
                            null ->
                                logWarning(
                                    "Can not set item margin for StaggeredGridLayoutManager." +
                                        " Layout params of the item view is not StaggeredGridLayoutManager.LayoutParams.", "bcl_user_interface"
                                )
                            else -> {
                                val spanCount = lm.spanCount
                                val spanIndex = lp.spanIndex
                                when (lm.orientation) {
                                    RecyclerView.VERTICAL -> {
                                        if (type == Type.ALL || type == Type.VERTICAL) {
                                            //For top most edge
                                            if (position - spanIndex <= 0) {
                                                // An item counts as first row when its position is
                                                // not above its span index: with three spans,
                                                // positions 0, 1 and 2 at span indices 0, 1 and 2
                                                // all qualify, while position 3 at span 0 gets half.
                                                outRect.top = margin
                                            } else {
                                                outRect.top = margin / 2
                                            }
                                            //For bottom most edge
                                            if (position + (spanCount - spanIndex) >= itemCount) {
                                                // The bottom test asks whether filling the rest of
                                                // this row reaches the item count: with 10 items and
                                                // 3 spans, position 9 at span 0 gives 9 + 3 = 12 and
                                                // gets the full margin, while position 8 at span 2
                                                // gives 9 and gets half.
                                                outRect.bottom = margin
                                            } else {
                                                outRect.bottom = margin / 2
                                            }
                                        }
                                        if (type == Type.ALL || type == Type.HORIZONTAL) {
                                            // Calculate item margin for left and right side.
                                            if (lp.isFullSpan) {
                                                // A full-span item covers every column, so both of
                                                // its cross-axis sides are list edges.
                                                outRect.left = margin
                                                outRect.right = margin
                                            } else {
                                                // The margin is shared so outer columns keep the
                                                // full margin and each inner gap sums to one margin:
                                                // with margin 30 and 3 spans, columns get left/right
                                                // of 30/10, 20/20 and 10/30, so adjacent sides add
                                                // to 30. Multiplying before dividing keeps the
                                                // rounding small.
                                                outRect.left = margin - spanIndex * margin / spanCount
                                                outRect.right = (spanIndex + 1) * margin / spanCount
                                            }
                                        }
                                    }
                                    else -> {
                                        if (type == Type.ALL || type == Type.VERTICAL) {
                                            //For left most edge
                                            if (position - spanIndex <= 0) {
                                                // In horizontal orientation the same edge tests
                                                // apply to left and right, since items scroll
                                                // sideways and span index runs from the top row
                                                // down.
                                                outRect.left = margin
                                            } else {
                                                outRect.left = margin / 2
                                            }
                                            //For right most edge
                                            if (position + (spanCount - spanIndex) >= itemCount) {
                                                outRect.right = margin
                                            } else {
                                                outRect.right = margin / 2
                                            }
                                        }
                                        if (type == Type.ALL || type == Type.HORIZONTAL) {
                                            // Calculate item margin for top and bottom side.
                                            if (lp.isFullSpan) {
                                                outRect.bottom = margin
                                                outRect.top = margin
                                            } else {
                                                // Same split as the vertical case, turned so span 0
                                                // is the top row: margin 30 over 3 spans gives
                                                // top/bottom of 30/10, 20/20 and 10/30.
                                                outRect.top = margin - spanIndex * margin / spanCount
                                                outRect.bottom = (spanIndex + 1) * margin / spanCount
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    is GridLayoutManager -> {
                        val lp: GridLayoutManager.LayoutParams? = view.layoutParams as? GridLayoutManager.LayoutParams
                        when (lp) {
                            null ->
                                logWarning(
                                    "Can not set item margin for GridLayoutManager." +
                                        " Layout params of the item view is not GridLayoutManager.LayoutParams.", "bcl_user_interface"
                                )
                            else -> {
                                val spanCount = lm.spanCount
                                // Unlike the staggered branch, a grid item can cover several
                                // columns, so its far side is taken at the column where it ends.
                                val spanRegion: Int = lp.spanSize
                                val spanIndex: Int = lp.spanIndex
                                when (lm.orientation) {
                                    RecyclerView.VERTICAL -> {
                                        if (type == Type.ALL || type == Type.VERTICAL) {
                                            //For top most edge
                                            if (position - spanIndex <= 0) {
                                                outRect.top = margin
                                            } else {
                                                outRect.top = margin / 2
                                            }
                                            //For bottom most edge
                                            if (position + (spanCount - spanIndex) >= itemCount) {
                                                // As in the staggered branch, the bottom test uses
                                                // the span index alone and not the item's span size.
                                                outRect.bottom = margin
                                            } else {
                                                outRect.bottom = margin / 2
                                            }
                                        }
                                        if (type == Type.ALL || type == Type.HORIZONTAL) {
                                            // Calculate item margin for left and right side.
                                            if (spanRegion == spanCount) {
                                                outRect.left = margin
                                                outRect.right = margin
                                            } else {
                                                outRect.left = margin - spanIndex * margin / spanCount
                                                // The right side uses the column after the item's
                                                // last span: with margin 30 and 3 spans, an item at
                                                // span index 1 with size 2 gets left 20 and right (1
                                                // + 2) * 30 / 3 = 30.
                                                outRect.right = (spanIndex + spanRegion) * margin / spanCount
                                            }
                                        }
                                    }
                                    else -> {
                                        if (type == Type.ALL || type == Type.VERTICAL) {
                                            //For left most edge
                                            if (position - spanIndex <= 0) {
                                                outRect.left = margin
                                            } else {
                                                outRect.left = margin / 2
                                            }
                                            //For right most edge
                                            if (position + (spanCount - spanIndex) >= itemCount) {
                                                outRect.right = margin
                                            } else {
                                                outRect.right = margin / 2
                                            }
                                        }
                                        if (type == Type.ALL || type == Type.HORIZONTAL) {
                                            // Calculate item margin for top and bottom side.
                                            if (spanRegion == spanCount) {
                                                outRect.bottom = margin
                                                outRect.top = margin
                                            } else {
                                                outRect.top = margin - spanIndex * margin / spanCount
                                                outRect.bottom = (spanIndex + spanRegion) * margin / spanCount
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    is LinearLayoutManager -> {
                        when (lm.orientation) {
                            RecyclerView.VERTICAL -> {
                                if (type == Type.ALL || type == Type.VERTICAL) {
                                    //For top most edge
                                    if (position == 0) {
                                        // In a single-column list only position 0 and the last
                                        // position count as edges: with 3 items and margin 20 the
                                        // tops are 20, 10, 10 and the bottoms 10, 10, 20, leaving
                                        // 20 pixels between items.
                                        outRect.top = margin
                                    } else {
                                        outRect.top = margin / 2
                                    }
                                    //For bottom most edge
                                    if (position == itemCount - 1) {
                                        outRect.bottom = margin
                                    } else {
                                        outRect.bottom = margin / 2
                                    }
                                }
                                // There is only one column, so both cross-axis sides get the full
                                // margin with no splitting.
                                if (type == Type.ALL || type == Type.HORIZONTAL) {
                                    // For left and right side
                                    outRect.left = margin
                                    outRect.right = margin
                                }
                            }
                            else -> {
                                if (type == Type.ALL || type == Type.VERTICAL) {
                                    //For left most edge
                                    if (position == 0) {
                                        // A horizontal list applies the same first and last test
                                        // to left and right, and gives top and bottom the full
                                        // margin.
                                        outRect.left = margin
                                    } else {
                                        outRect.left = margin / 2
                                    }
                                    //For right most edge
                                    if (position == itemCount - 1) {
                                        outRect.right = margin
                                    } else {
                                        outRect.right = margin / 2
                                    }
                                }
                                if (type == Type.ALL || type == Type.HORIZONTAL) {
                                    // For top and bottom side
                                    outRect.bottom = margin
                                    outRect.top = margin
                                }
                            }
                        }

                    }
                    else -> {
                        // Any other layout manager is treated like a vertical single-column list,
                        // whatever its orientation.
                        if (type == Type.ALL || type == Type.VERTICAL) {
                            if (position == 0) {
                                outRect.top = margin
                            } else {
                                outRect.top = margin / 2
                            }
                            if (position == itemCount - 1) {
                                outRect.bottom = margin
                            } else {
                                outRect.bottom = margin / 2
                            }
                        }
                        if (type == Type.ALL || type == Type.HORIZONTAL) {
                            outRect.left = margin
                            outRect.right = margin
                        }
                    }
                }

            }
        }
    }
}
