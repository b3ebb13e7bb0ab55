package viewholder

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import androidx.viewbinding.ViewBinding
import app.adapter.ItemViewHolder
import app.log.logAndRethrow
import app.media3.MediaFileListAdapter
import com.galdafen.droid.picker.ui.data.config.MediaListConfig
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.galdafen.droid.picker.ui.data.theme.MediaTheme

/**
 * The base of the media item holders of a MediaFileListAdapter (grid, list and staggered grid):
 * it binds a UiMediaFile.Content, shows the selection the adapter gives it, and reports taps and
 * long presses as list events.
 */
abstract class MediaViewHolder<VB : ViewBinding>(override val binding: VB) : ItemViewHolder(binding) {

    val context: Context
        get() = itemView.context

    private val adapter: MediaFileListAdapter
        get() = bindingAdapter as? MediaFileListAdapter
            ?: logAndRethrow(IllegalStateException("No media list adapter found!"), tag = "bcl_file_picker")

    val theme: MediaTheme
        get() = adapter.theme

    val config: MediaListConfig
        get() = adapter.config

    /** The content bound last; null while none is. */
    var content: UiMediaFile.Content? = null
        private set

    final override fun bind(item: Any) {
        val bound = item as? UiMediaFile.Content ?: return
        content = bound
        bindListeners(bound)
        bindContent(bound)
    }

    final override fun unbind(position: Int) {
        content = null
        resetViews(position)
    }

    final override fun recycle(item: Any?) {
        content = null
        unbindViews()
    }

    /** Shows or hides the selection count (multi-selection). */
    fun setSelectionVisible(visible: Boolean) {
        setSelectionCountVisible(visible)
    }

    /** Shows whether the item is selected, and its place in the selection (-1: none). */
    fun updateSelection(isSelected: Boolean, position: Int) {
        updateSelectionBackground(isSelected)
        setSelectionIndex(position)
    }

    protected fun onItemClick() {
        dispatchEvent("media_key_click_item", visibleRectExtras())
    }

    protected fun onItemLongClick() {
        dispatchEvent("media_key_long_click_item", visibleRectExtras())
    }

    private fun visibleRectExtras(): Bundle = Bundle().apply {
        val rect = Rect()
        if (itemView.getGlobalVisibleRect(rect)) putParcelable("extra_item_global_visible_rect", rect)
    }

    abstract fun bindContent(content: UiMediaFile.Content)

    open fun bindListeners(content: UiMediaFile.Content) {}

    open fun updateSelectionBackground(selected: Boolean) {}

    open fun setSelectionIndex(index: Int) {}

    open fun setSelectionCountVisible(visible: Boolean) {}

    /** Loads the bound content's media again. */
    open fun refreshContent() {}

    open fun resetViews(position: Int) {}

    open fun unbindViews() {}
}
