/*
 * Handles drag reordering in a media list. ItemTouchHelper sends drag steps to onMove, which
 * passes each new from/to pair to the fragment and remembers it so the same pair is not sent
 * twice. Swiping is off. When a drag starts, onSelectedChanged enables the holder. clearView
 * disables it again and forgets the remembered pair, so the next drag starts fresh.
 */
package app.picker.swipe

import adapter.MediaAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdafen.droid.picker.ui.fragment.selection.MediaSelectionFragment
import holder.BaseMediaViewHolder
import move.MovePair

/**
 * Drag directions are left and right only; the swipe directions are 0.
 */
class MediaMoveCallback(
    private val adapter: MediaAdapter,
    private val fragment: MediaSelectionFragment
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {

    /**
     * Pair last passed to the fragment during the current drag; it is null between drags.
     */
    private var lastMove: MovePair? = null

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.bindingAdapterPosition
        val toPosition = target.bindingAdapterPosition

        val movePair = MovePair(fromPosition, toPosition)
        // Если это новое действие, вызываем movePosition и обновляем lastMove
        if (movePair != lastMove) {

            fragment.movePosition(movePair)
            lastMove = movePair
            return true
        }

        // A repeated pair returns false. For example, a second (2, 3) call in one drag tells
        // ItemTouchHelper that no move happened, and the fragment is not called again.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // не используем
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? BaseMediaViewHolder)?.setEnabled(false)
        // Очищаем lastMove после завершения операции
        lastMove = null
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // A null holder or any other holder type goes to super with null. A BaseMediaViewHolder
        // skips super and is only enabled on ACTION_STATE_DRAG.
        val customHolder = viewHolder as? BaseMediaViewHolder ?: run {
            super.onSelectedChanged(null, actionState)
            return
        }

        when (actionState) {
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                customHolder.setEnabled(true)
            }
        }
    }
}
