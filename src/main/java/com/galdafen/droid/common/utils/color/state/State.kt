/*
 * Maps each view state to its platform state attribute, signed to mark the state as required or
 * forbidden in a state set.
 */
package com.galdafen.droid.common.utils.color.state

import androidx.annotation.AttrRes
import androidx.annotation.Keep

@Keep
enum class State {
    FOCUSED, WINDOW_FOCUSED, ENABLED, CHECKABLE, CHECKED, SELECTED, PRESSED,
    ACTIVATED, ACTIVE,
    SINGLE, FIRST, MIDDLE, LAST,
    ACCELERATED,
    HOVERED, DRAG_CAN_ACCEPT, DRAG_HOVERED;
    
    // Negative attribute means the state must not be set
    @AttrRes
    fun toAttr(include: Boolean): Int {
        // The when is used as a value, so it must cover every constant: adding a state without a
        // mapping will not compile.
        val attr = when (this) {
            FOCUSED -> android.R.attr.state_focused
            WINDOW_FOCUSED -> android.R.attr.state_window_focused
            ENABLED -> android.R.attr.state_enabled
            CHECKABLE -> android.R.attr.state_checkable
            CHECKED -> android.R.attr.state_checked
            SELECTED -> android.R.attr.state_selected
            PRESSED -> android.R.attr.state_pressed
            ACTIVATED -> android.R.attr.state_activated
            ACTIVE -> android.R.attr.state_active
            SINGLE -> android.R.attr.state_single
            FIRST -> android.R.attr.state_first
            MIDDLE -> android.R.attr.state_middle
            LAST -> android.R.attr.state_last
            ACCELERATED -> android.R.attr.state_accelerated
            HOVERED -> android.R.attr.state_hovered
            DRAG_CAN_ACCEPT -> android.R.attr.state_drag_can_accept
            DRAG_HOVERED -> android.R.attr.state_drag_hovered
        }
        // Platform attribute ids are positive, so negating keeps them distinct; for example,
        // ENABLED with include=false gives -state_enabled, which state lists read as "not
        // enabled".
        return if (include) attr else -attr
    }
    
}
