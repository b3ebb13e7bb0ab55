/*
 * Base holder for section rows. The ItemViewHolder bind, recycle and visibility hooks each cast
 * their item to UiMediaFile and forward only UiMediaFile.Section values to the overridable section
 * hooks, so subclasses never see content items.
 */
package media.holder

import androidx.viewbinding.ViewBinding
import app.adapter.ItemViewHolder
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

abstract class SectionViewHolder (
    viewBinding: ViewBinding
) : ItemViewHolder(viewBinding) {

    /**
     * An item that is not a UiMediaFile, or a null passed to recycle or isVisible, makes the
     * unchecked cast throw.
     */
    override fun bind(item: Any) {
        bindSection(item as UiMediaFile) }

    override fun recycle(item: Any?){
        onItemRecycled(item as UiMediaFile) }

    override fun isVisible(item: Any?): Boolean {
        return isSectionVisibleItem(item as UiMediaFile)
    }

    protected fun bindSection(item: UiMediaFile) {
        val section = item as? UiMediaFile.Section ?: return
        onBindSection(section)
    }

    protected abstract fun onBindSection(section: UiMediaFile.Section)

    protected open fun onSectionRecycled(section: UiMediaFile.Section) {}

    protected fun onItemRecycled(item: UiMediaFile) {
        val section = item as? UiMediaFile.Section ?: return
        onSectionRecycled(section)
    }

    protected open fun isSectionVisible(section: UiMediaFile.Section): Boolean = true

    protected fun isSectionVisibleItem(item: UiMediaFile): Boolean {
        // Content items report not visible, while sections are visible unless isSectionVisible is
        // overridden.
        val section = item as? UiMediaFile.Section ?: return false
        return isSectionVisible(section)
    }
}
