package app.picker.view

import android.view.View
import app.androidext.formatDuration
import app.androidext.getDrawableCompat
import app.androidext.withAlphaFraction
import app.binding2.ItemLayoutUsingDetailInfoBinding
import app.imageview.dispose
import app.log.logAndRethrow
import app.picker.base.MediaViewHolder
import app.picker.cache.MediaCacheKey
import app.picker.glide.CheckerBoardTransformation
import app.picker.loader.loadMedia
import app.picker.media.MediaFileBase
import app.picker.options.ThumbnailOptions
import app.picker.request.MediaRequest
import app.picker.transition.CrossFadeFactory
import app.theme.DefaultColors
import app.viewext.context
import app.viewext.gone
import app.viewext.visible
import com.galdafen.droid.picker.R
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

internal abstract class MediaItemViewHolder(viewBinding: ItemLayoutUsingDetailInfoBinding) :
    MediaViewHolder<UiMediaFile.Content, ItemLayoutUsingDetailInfoBinding>(viewBinding),
    View.OnClickListener, View.OnLongClickListener {

    private var currentMedia: MediaFile? = null
    val defaultColor: Int by lazy(DefaultColorSupplier)
    override fun bind(content: UiMediaFile.Content) {
        applyColors()

        // A null duration hides the label instead of leaving stale text.
        getDurationMs(content)?.let {
            binding.durationTextView.text = context.formatDuration(it)
            binding.durationTextView.visible()
        } ?: binding.durationTextView.gone()

        binding.gifTextView.visible(content.media.mimeType.equals(
            other = "image/gif", ignoreCase = true
        ))

        // The title shows only when showTitle is on and getTitle returns non-null; otherwise it is
        // hidden.
        getGridLayout().showTitle.takeIf { value -> value }?.let {
            getTitle(content)?.let {
                binding.titleTextView.text = it
                binding.titleTextView.visible()
            } ?: binding.titleTextView.gone()
        } ?: binding.titleTextView.gone()

        binding.sampleTextView.visible(content.media.isSample)

        // Rebinding the same media, e.g. after a selection change, skips restarting the image
        // load.
        val loadImage = currentMedia != content.media
        if (loadImage) {
            loadImage(content)
        }
    }

    private fun applyColors() {
        binding.titleTextView.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
        // This only fills an empty background, so a background already set is kept on every bind
        // and reset.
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
        // Any layout other than GridLayout throws, so this holder only works in grid layouts.
        return config.layout.takeIf { it is Layout.GridLayout } as? Layout.GridLayout
            ?: logAndRethrow(IllegalArgumentException("Invalid layout info found!"), tag = "bcl_file_picker")
    }

    override fun updateSelectionBackground(selected: Boolean) {
        // Outside multi-selection the count badge background is left unchanged.
        if (config.selection !is Selection.MultiSelection) return
        binding.selectionCountTextView.background = if (selected) context.getDrawableCompat(R.drawable.selected)
            ?.apply { setTint(theme.primaryColor) }
        else context.getDrawableCompat(R.drawable.unselected)
    }

    override fun setSelectionIndex(index: Int) {
        if (config.selection is Selection.MultiSelection) {
            // The index is zero-based but shown one-based: 0 shows "1", and any negative index
            // clears the text.
            binding.selectionCountTextView.text = index.takeIf { it >= 0 }?.plus(1)?.toString()
        } else {
            binding.selectionCountTextView.text = null
        }
    }

    override fun setSelectionCountVisible(visible: Boolean) {
        if (config.selection is Selection.MultiSelection) {
            binding.selectionCountTextView.visible(visible)
        } else binding.selectionCountTextView.gone()
    }

    open fun loadImage(content: UiMediaFile.Content) {
        val mimeType = content.media.mimeType
        // GIFs, audio files and MediaFileBase items go through loadMedia; everything else is loaded as a bitmap by Glide
        val useGlide =
            content.media !is MediaFileBase && !mimeType.equals("image/gif", ignoreCase = true)
                    && !mimeType.startsWith("audio/")
        if (useGlide) {
            Glide.with(binding.imageView).asBitmap().load(content.media.uri).i().j(
                ThumbnailOptions.DEFAULT
            )
                .i0(MediaCacheKey("${content.media.uri}:${content.media.hashCode()}"))
                .transition(BitmapTransitionOptions.withCrossFade()).o0(CheckerBoardTransformation())
                .into(binding.imageView)
        } else {
            binding.imageView.loadMedia(content.media, LoadMediaConfigurer)
        }
        // Recorded only after a load starts; refreshContent calls loadImage directly to force a
        // reload of unchanged media.
        currentMedia = content.media
    }


    abstract fun getDurationMs(content: UiMediaFile.Content): Long?

    abstract fun getTitle(content: UiMediaFile.Content): String?

    override fun refreshContent() {
        super.refreshContent()
        // With no bound content there is nothing to reload.
        val content = currentContent() ?: return
        loadImage(content)
    }

    override fun resetViews(position: Int) {
        super.resetViews(position)
        dispose(binding.imageView)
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
        dispose(binding.imageView)
        binding.imageView.setImageDrawable(null)
        binding.durationTextView.gone()
        binding.gifTextView.gone()
        binding.titleTextView.text = null
    }

    override fun onClick(v: View) {
        // With selection disabled, clicks do nothing at all.
        if (!config.selection.enabled) return
        if (v.id == binding.contentLayout.id) {
            onItemClick()
            return
        }
    }

    override fun onLongClick(view: View?): Boolean {
        onItemLongClick()
        // Returning false leaves the press unconsumed, so Android also delivers onClick on
        // release; onItemLongClick runs either way.
        return config.mediaPreview
    }

    private companion object LoadMediaConfigurer : (MediaRequest.Builder) -> Unit {
        override fun invoke(form: MediaRequest.Builder) {
            form.run {
                allowHardware(false)
                transitionFactory(CrossFadeFactory())
            }
        }
    }

    private object DefaultColorSupplier : () -> Int {
        override fun invoke() = DefaultColors.placeholder
    }
}
