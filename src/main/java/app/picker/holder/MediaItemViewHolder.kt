package app.picker.holder

import android.view.View
import app.androidext.getDrawableCompat
import app.androidext.withAlphaFraction
import app.color.defaultBackgroundColor
import app.binding2.SummaryBinding
import app.imageloading.loadMedia
import app.imagerequest.clear
import app.log.logThrowableError
import app.picker.R
import app.picker.base.MediaViewHolder
import app.placeholder.MediaPlaceholder
import app.viewext.applyMargins
import app.viewext.context
import app.viewext.removeFromScreen
import app.viewext.visible
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

abstract class MediaItemViewHolder(viewBinding: SummaryBinding) :
    MediaViewHolder<SummaryBinding>(viewBinding),
    View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Lazy, so the fallback colour is resolved once per holder, on first use.
     */
    private val fallbackColorLazy = lazy { defaultBackgroundColor() }

    private var boundMedia: MediaFile? = null

    val fallbackColor: Int get() = fallbackColorLazy.value

    abstract fun getTitle(item: UiMediaFile.Content): String?
    abstract fun getSubtitle(item: UiMediaFile.Content): String?

    override fun bindMedia(item: UiMediaFile.Content) {
        applyTextStyling()
        binding.titleTextView.apply {
            getTitle(item)?.let { title ->
                text = title
                visible()
            } ?: removeFromScreen()
        }
        binding.subtitleTextView.apply {
            getSubtitle(item)?.let { subtitle ->
                text = subtitle
                visible()
            } ?: removeFromScreen()
        }
        binding.sampleTextView.visible(item.media.isSample)
        // Skips reloading when the same media is already bound. This avoids a reload flash when an
        // item is rebound. boundMedia is set only in loadImage.
        if (boundMedia != item.media) {
            loadImage(item = item)
        }
    }

    private fun applyTextStyling() {
        binding.titleTextView.setTextColor(picker.onSurfaceColor.withAlphaFraction(0.87f))
        binding.subtitleTextView.setTextColor(picker.onSurfaceColor.withAlphaFraction(0.87f))
        val computed = listLayout.getItemMarginCompat(context)
        binding.titleTextView.applyMargins(computed)
        binding.subtitleTextView.applyMargins(computed)
        binding.imageView.apply {
            // Only fills an empty background, so a background that is already set is kept.
            if (background == null) {
                setBackgroundColor(fallbackColor)
            }
        }
    }

    override fun bindListeners(item: UiMediaFile.Content) {
        super.bindListeners(item)
        binding.contentLayout.setOnClickListener(this)
        binding.contentLayout.setOnLongClickListener(this)
    }

    override fun updateSelectState(selected: Boolean) {
        // The count badge exists only in multi-selection. Other modes leave its background
        // untouched.
        if (pickerSettings.selection !is Selection.MultiSelection) return
        val drawable = if (selected) {
            getDrawableCompat(context, R.drawable.selection_count_selected)
                ?.apply { setTint(picker.primaryColor) }
        } else {
            getDrawableCompat(context, R.drawable.selection_count_unselected)
        }
        (binding.selectionCountTextView as View).background = drawable
    }

    override fun updateSelectIndex(index: Int) {
        if (pickerSettings.selection is Selection.MultiSelection)
            // The index is zero-based but shown one-based. For example, 0 shows "1", and any
            // negative index clears the text.
            binding.selectionCountTextView.text = index.takeIf { it >= 0 }?.plus(1)?.toString()
        else
            binding.selectionCountTextView.text = null
    }

    override fun updateSelectEnableState(enable: Boolean) {
        if (pickerSettings.selection is Selection.MultiSelection) binding.selectionCountTextView.visible(enable)
        else binding.selectionCountTextView.removeFromScreen()
    }

    override fun onViewRecycled() {
        super.onViewRecycled()
        currentData?.let { loadImage(it) }
    }

    override fun onRestoreData(position: Int) {
        super.onRestoreData(position)

        binding.imageView.apply {
            // The image load for this view is cleared before the drawable is dropped.
            clear(target = this)
            setImageDrawable(null)
        }

        binding.titleTextView.text = "-"

        binding.subtitleTextView.text = "-"

        binding.sampleTextView.removeFromScreen()
        applyTextStyling()
    }

    override fun onEventsRest() {
        super.onEventsRest()
        binding.contentLayout.apply {
            setOnLongClickListener(null)
            setOnClickListener(null)
        }
        binding.imageView.apply {
            clear(target = this)
            setImageDrawable(null)
        }
    }

    override fun onClick(v: View) {
        // Taps are ignored when selection is disabled. Long-press preview still runs.
        if (pickerSettings.selection.enabled.not()) return
        when (v.id) {
            binding.contentLayout.id -> {
                performSelect()
            }
        }
    }

    override fun onLongClick(view: View?): Boolean {
        performPreview()
        // Preview is always attempted. The long-press is consumed only when media preview is
        // enabled.
        return pickerSettings.mediaPreview
    }

    open fun loadImage(item: UiMediaFile.Content) {
        binding.imageView.loadMedia(item.media) {
            memoryCacheKey(false)
            displayPlaceholder(MediaPlaceholder())
        }
        boundMedia = item.media
    }

    // Only list layouts are valid for this holder; anything else is logged and aborts.
    val listLayout: Layout.ListLayout
        get() = pickerSettings.layout as? Layout.ListLayout
            ?: logThrowableError(
                IllegalArgumentException("Invalid layout info found!"),
                tag = "bcl_file_picker"
            )
}
