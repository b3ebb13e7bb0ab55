package picker.media.ui

import android.view.View
import app.androidext.withAlphaFraction
import app.binding2.DividerTextBinding
import app.holder.BaseMediaViewHolder
import app.view.hide
import app.view.setVisible
import com.galdafen.droid.picker.provider.media.MediaCollection

/**
 * Binds a MediaCollection to a row made of a label and a bottom divider; subclasses supply the
 * label text through formatCollectionTitle. Binding, clickable binding, reset and recycle all run
 * through the base holder's hooks. The clickable path registers this holder as the root's click
 * listener, and recycling removes it, so clicks reach onCollectionClick only between those two
 * calls.
 */
abstract class MediaCollectionViewHolder(
    viewBinding: DividerTextBinding
) : BaseMediaViewHolder<DividerTextBinding, MediaCollection>(viewBinding),
    View.OnClickListener {

    override fun onDividerVisibilityChanged(visible: Boolean) {
        super.onDividerVisibilityChanged(visible)
        binding.bottomDivider.setVisible(visible)
    }

    override fun onBindItem(item: MediaCollection) {
        bindCollection(item)
    }

    override fun onItemReset(position: Int) {
        super.onItemReset(position)
        binding.labelText.text = null
        binding.bottomDivider.hide()
    }

    override fun onBindClickableItem(item: MediaCollection) {
        bindClickableCollection(item)
    }

    override fun onRecycleItem() {
        super.onRecycleItem()
        binding.root.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        // When no item is bound, the click is dropped.
        val collection = item ?: return
        if (v.id == binding.root.id)
            onCollectionClick(collection)
    }

    protected open fun bindCollection(item: MediaCollection) {
        binding.labelText.text = formatCollectionTitle(item)
        binding.labelText.setTextColor(mediaTheme.onSurfaceColor.withAlphaFraction(0.87f))
        binding.bottomDivider.dividerColor = mediaTheme.primaryColor
    }

    protected open fun bindClickableCollection(item: MediaCollection) {
        // Overrides of this method must call super to keep both the base clickable binding and the
        // root click listener.
        super.onBindClickableItem(item)
        binding.root.setOnClickListener(this)
    }

    /**
     * Returns the title to show for the given collection.
     *
     * @param item The [MediaCollection] whose title is shown.
     * @return The title text of the given [item].
     */
    abstract fun formatCollectionTitle(item: MediaCollection): CharSequence

}
