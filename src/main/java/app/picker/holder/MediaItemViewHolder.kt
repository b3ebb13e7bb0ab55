/*
 * Binds a media entry into a list-style picker row: title and subtitle from subclass hooks, a
 * sample badge, and a thumbnail loaded by Glide over a placeholder colour. boundMedia records
 * which media the image view last loaded, so bindContent skips the reload for the same media.
 * resetViews and unbindViews clear Glide and forget that media, and refreshContent reloads the
 * image regardless. In multi-selection mode a numbered badge follows the selection state, and in
 * other modes it is blanked or hidden. Taps on the content layout reach onItemClick only while
 * selection is enabled, and long presses always call onItemLongClick.
 */
package app.picker.holder

import android.graphics.drawable.ColorDrawable
import android.view.View
import app.androidext.applyMargins
import app.androidext.drawableCompat
import app.androidext.gone
import app.androidext.placeholderColor
import app.androidext.show
import app.androidext.withAlphaFraction
import app.binding2.SummaryBinding
import app.log.logAndRethrow
import com.bumptech.glide.Glide
import com.galdafen.cropvideos.R
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import viewholder.MediaViewHolder
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

abstract class MediaItemViewHolder(viewBinding: SummaryBinding) :
    MediaViewHolder<SummaryBinding>(viewBinding),
    View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Resolved on first use and then reused for the image background and every placeholder.
     */
    private val fallbackColorLazy = lazy { placeholderColor() }

    /**
     * Media last loaded into imageView. It is null after a reset or unbind, which forces the next
     * bind to load the image.
     */
    private var boundMedia: MediaFile? = null

    val fallbackColor: Int get() = fallbackColorLazy.value

    abstract fun getTitle(item: UiMediaFile.Content): String?
    abstract fun getSubtitle(item: UiMediaFile.Content): String?

    override fun bindContent(content: UiMediaFile.Content) {
        val item = content
        applyTextStyling()
        binding.titleTextView.apply {
            // A null title hides the view so no old text stays visible; the subtitle below works
            // the same way.
            getTitle(item)?.let { title ->
                text = title
                show()
            } ?: gone()
        }
        binding.subtitleTextView.apply {
            getSubtitle(item)?.let { subtitle ->
                text = subtitle
                show()
            } ?: gone()
        }
        binding.sampleTextView.show(item.media.isSample)
        // Compared with equals, so rebinding equal media does not restart the Glide request.
        if (boundMedia != item.media) {
            loadImage(item = item)
        }
    }

    private fun applyTextStyling() {
        binding.titleTextView.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
        binding.subtitleTextView.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
        val computed = listLayout.getItemMarginCompat(context)
        binding.titleTextView.applyMargins(computed)
        binding.subtitleTextView.applyMargins(computed)
        binding.imageView.apply {
            // Fills only an empty background, so a background already set is kept.
            if (background == null) {
                setBackgroundColor(fallbackColor)
            }
        }
    }

    override fun bindListeners(content: UiMediaFile.Content) {
        super.bindListeners(content)
        binding.contentLayout.setOnClickListener(this)
        binding.contentLayout.setOnLongClickListener(this)
    }

    override fun updateSelectionBackground(selected: Boolean) {
        // Outside multi-selection the badge background is left as it is.
        if (config.selection !is Selection.MultiSelection) return
        val drawable = if (selected) {
            context.drawableCompat(R.drawable.selection_count_selected)
                ?.apply { setTint(theme.primaryColor) }
        } else {
            context.drawableCompat(R.drawable.selection_count_unselected)
        }
        (binding.selectionCountTextView as View).background = drawable
    }

    override fun setSelectionIndex(index: Int) {
        if (config.selection is Selection.MultiSelection)
            // The index is zero-based, so 0 shows "1" and 4 shows "5". A negative index clears the
            // text.
            binding.selectionCountTextView.text = index.takeIf { it >= 0 }?.plus(1)?.toString()
        else
            binding.selectionCountTextView.text = null
    }

    override fun setSelectionCountVisible(visible: Boolean) {
        if (config.selection is Selection.MultiSelection) binding.selectionCountTextView.show(visible)
        else binding.selectionCountTextView.gone()
    }

    override fun refreshContent() {
        super.refreshContent()
        // Bypasses the boundMedia check, so the image reloads even when the media has not changed.
        content?.let { loadImage(it) }
    }

    override fun resetViews(position: Int) {
        super.resetViews(position)

        binding.imageView.apply {
            // Cancels any pending Glide request so a late result cannot land on the reset view.
            Glide.with(this).clear(this)
            setImageDrawable(null)
        }
        boundMedia = null

        // Placeholder text while the row has no content; the next bindContent replaces it.
        binding.titleTextView.text = "-"

        binding.subtitleTextView.text = "-"

        binding.sampleTextView.gone()
        applyTextStyling()
    }

    override fun unbindViews() {
        super.unbindViews()
        binding.contentLayout.apply {
            setOnLongClickListener(null)
            setOnClickListener(null)
        }
        binding.imageView.apply {
            Glide.with(this).clear(this)
            setImageDrawable(null)
        }
        boundMedia = null
    }

    override fun onClick(v: View) {
        // With selection disabled, taps do nothing.
        if (config.selection.enabled.not()) return
        when (v.id) {
            binding.contentLayout.id -> {
                onItemClick()
            }
        }
    }

    override fun onLongClick(view: View?): Boolean {
        onItemLongClick()
        // Consumes the long press only when mediaPreview is on; otherwise the event is not
        // consumed.
        return config.mediaPreview
    }

    /**
     * Uses the thumbnail URI when the media is a ThumbnailSource and falls back to the media uri.
     * An override that does not call super also skips the boundMedia update.
     */
    open fun loadImage(item: UiMediaFile.Content) {
        // The placeholder colour shows until the image is there.
        Glide.with(binding.imageView).load((item.media as? ThumbnailSource)?.getThumbnailUri(null) ?: item.media.uri)
            .placeholder(ColorDrawable(fallbackColor))
            .into(binding.imageView)
        // Recorded when the request starts, not when it succeeds, so bindContent does not retry a
        // failed load for the same media.
        boundMedia = item.media
    }

    // Only list layouts are valid for this holder; anything else is logged and aborts.
    val listLayout: Layout.ListLayout
        get() = config.layout as? Layout.ListLayout
            ?: logAndRethrow(
                IllegalArgumentException("Invalid layout info found!"),
                tag = "bcl_file_picker"
            )
}
