/*
 * Shows one media item in a grid picker cell: its duration, GIF badge, optional title, sample
 * badge and thumbnail. Subclasses decide the duration and the title. bindContent reloads the image
 * only when the media differs from currentMedia, which loadImage records. resetViews and
 * unbindViews cancel the Glide request and clear currentMedia, so the next bind loads again. The
 * selection count badge is used only when the config asks for multi-selection. Clicks reach
 * onItemClick only while selection is enabled.
 */
package app.picker.view

import android.view.View
import app.androidext.formatDuration
import app.androidext.drawableCompat
import app.androidext.gone
import app.androidext.show
import app.androidext.withAlphaFraction
import app.binding2.DetailInfoBinding
import app.log.logAndRethrow
import app.androidext.placeholderColor
import app.picker.glide.CheckerBoardTransformation
import app.picker.media.MediaFileBase
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey
import com.galdafen.cropvideos.R
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import viewholder.MediaViewHolder
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

internal abstract class MediaItemViewHolder(viewBinding: DetailInfoBinding) :
    MediaViewHolder<DetailInfoBinding>(viewBinding),
    View.OnClickListener, View.OnLongClickListener {

    /**
     * The last media whose image load was started. bindContent compares against it with equals, so
     * it skips reloading when the same item is bound again.
     */
    private var currentMedia: MediaFile? = null
    /**
     * Worked out on first access, once per holder, through the shared DefaultColorSupplier.
     */
    val defaultColor: Int by lazy(DefaultColorSupplier)
    override fun bindContent(content: UiMediaFile.Content) {
        applyColors()

        // A null duration from the subclass hides the view, so items without a duration show no
        // stale text.
        getDurationMs(content)?.let {
            binding.durationTextView.text = context.formatDuration(it)
            binding.durationTextView.show()
        } ?: binding.durationTextView.gone()

        binding.gifTextView.show(content.media.mimeType.equals(
            other = "image/gif", ignoreCase = true
        ))

        // The title shows only when the grid layout enables titles and the subclass gives a
        // non-null title. In every other case the view is gone.
        getGridLayout().showTitle.takeIf { value -> value }?.let {
            getTitle(content)?.let {
                binding.titleTextView.text = it
                binding.titleTextView.show()
            } ?: binding.titleTextView.gone()
        } ?: binding.titleTextView.gone()

        binding.sampleTextView.show(content.media.isSample)

        // For example, rebinding the same item after a selection change keeps the shown image.
        // refreshContent is the path that forces a reload.
        val loadImage = currentMedia != content.media
        if (loadImage) {
            loadImage(content)
        }
    }

    private fun applyColors() {
        binding.titleTextView.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
        // The placeholder colour is set only when there is no background yet, so a background
        // already in place is kept.
        if (binding.imageView.background == null) {
            binding.imageView.setBackgroundColor(this.defaultColor)
        }
    }


    override fun bindListeners(content: UiMediaFile.Content) {
        super.bindListeners(content)
        binding.contentLayout.setOnClickListener(this)
        binding.contentLayout.setOnLongClickListener(this)
    }

    fun getGridLayout(): Layout.GridLayout {
        // Any layout other than GridLayout ends in logAndRethrow with an IllegalArgumentException.
        // Titles and everything else here depend on grid settings.
        return config.layout.takeIf { it is Layout.GridLayout } as? Layout.GridLayout
            ?: logAndRethrow(IllegalArgumentException("Invalid layout info found!"), tag = "bcl_file_picker")
    }

    override fun updateSelectionBackground(selected: Boolean) {
        // Under any other selection mode the badge background is left untouched.
        if (config.selection !is Selection.MultiSelection) return
        binding.selectionCountTextView.background = if (selected) context.drawableCompat(R.drawable.selection_count_selected)
            ?.apply { setTint(theme.primaryColor) }
        else context.drawableCompat(R.drawable.selection_count_unselected)
    }

    override fun setSelectionIndex(index: Int) {
        if (config.selection is Selection.MultiSelection) {
            // The index is zero-based and is shown one-based. Index 0 shows "1", and a negative
            // index clears the text.
            binding.selectionCountTextView.text = index.takeIf { it >= 0 }?.plus(1)?.toString()
        } else {
            binding.selectionCountTextView.text = null
        }
    }

    override fun setSelectionCountVisible(visible: Boolean) {
        if (config.selection is Selection.MultiSelection) {
            binding.selectionCountTextView.show(visible)
        } else binding.selectionCountTextView.gone()
    }

    open fun loadImage(content: UiMediaFile.Content) {
        val mimeType = content.media.mimeType
        // GIFs, audio files and MediaFileBase items load their thumbnail as it is; everything else is loaded as a bitmap
        val useGlide =
            content.media !is MediaFileBase && !mimeType.equals("image/gif", ignoreCase = true)
                    && !mimeType.startsWith("audio/")
        if (useGlide) {
            // The cache signature joins the uri with the media's hashCode. An item under the same
            // uri but with a different hashCode therefore misses the cached bitmaps.
            Glide.with(binding.imageView).asBitmap().load(content.media.uri).centerCrop()
                .signature(ObjectKey("${content.media.uri}:${content.media.hashCode()}"))
                .transition(BitmapTransitionOptions.withCrossFade()).transform(CheckerBoardTransformation())
                .into(binding.imageView)
        } else {
            // Drawn as it is (GIFs move), with a cross-fade: an audio file shows its album art.
            Glide.with(binding.imageView).load((content.media as? ThumbnailSource)?.getThumbnailUri(null) ?: content.media.uri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(binding.imageView)
        }
        // This is recorded once the request is started, not when it finishes.
        currentMedia = content.media
    }


    abstract fun getDurationMs(content: UiMediaFile.Content): Long?

    abstract fun getTitle(content: UiMediaFile.Content): String?

    override fun refreshContent() {
        super.refreshContent()
        // Does nothing when no content is bound.
        val content = content ?: return
        loadImage(content)
    }

    override fun resetViews(position: Int) {
        super.resetViews(position)
        // Cancelling the pending load stops a recycled holder from later getting the previous
        // item's image.
        Glide.with(binding.imageView).clear(binding.imageView)
        // Clearing this makes the next bindContent load the image even if the same media comes
        // back.
        currentMedia = null
        binding.imageView.setImageDrawable(null)
        binding.durationTextView.gone()
        binding.gifTextView.gone()
        binding.titleTextView.text = null
        binding.sampleTextView.gone()
        applyColors()
    }

    override fun unbindViews() {
        super.unbindViews()
        binding.contentLayout.setOnLongClickListener(null)
        binding.contentLayout.setOnClickListener(null)
        // The request is cleared through the application context's RequestManager rather than the
        // view's own.
        Glide.with(binding.imageView.context.applicationContext).clear(binding.imageView)
        currentMedia = null
        binding.imageView.setImageDrawable(null)
        binding.durationTextView.gone()
        binding.gifTextView.gone()
        binding.titleTextView.text = null
    }

    override fun onClick(v: View) {
        // With selection disabled, clicks are ignored entirely.
        if (!config.selection.enabled) return
        if (v.id == binding.contentLayout.id) {
            onItemClick()
            return
        }
    }

    override fun onLongClick(view: View?): Boolean {
        onItemLongClick()
        // onItemLongClick runs every time. Returning true, when media preview is enabled, consumes
        // the gesture so no click follows it.
        return config.mediaPreview
    }

    /**
     * One stateless object shared by all holders. Each holder's lazy delegate calls it once.
     */
    private object DefaultColorSupplier : () -> Int {
        override fun invoke() = placeholderColor()
    }
}
