/*
 * Binds one media item into the item detail layout: it sizes the image area to the media's aspect
 * ratio, fills title, duration, GIF and sample labels, and loads a thumbnail with Glide.
 * boundMedia records which media was last loaded, so rebinding the same media skips the image
 * request, while resetViews and unbindViews clear it to force a reload. Selection badges, their
 * text and their visibility apply only under Selection.MultiSelection. Subclasses supply image
 * size, duration, title and the rotation value through the abstract and open hooks.
 */
package ui.viewholder

import android.util.Size
import android.view.View
import androidx.annotation.CallSuper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.androidext.formatDuration
import app.androidext.drawableCompat
import app.androidext.gone
import app.androidext.placeholderColor
import app.androidext.show
import app.androidext.withAlphaFraction
import app.binding2.ItemDetailBinding
import app.log.logAndRethrow
import app.picker.glide.CheckerBoardTransformation
import app.picker.media.MediaFileBase
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.galdafen.cropvideos.R
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource

internal abstract class MediaViewHolder(viewBinding: ItemDetailBinding) :
    viewholder.MediaViewHolder<ItemDetailBinding>(viewBinding), View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Computed once per holder on first use from ColumnCountProvider, which returns
     * placeholderColor().
     */
    private val backgroundColor: Int by lazy(ColumnCountProvider)
    /**
     * Media whose image was last requested; null means the next bindContent must load.
     */
    private var boundMedia: MediaFile? = null

    /**
     * Dimensions that are zero or negative become 1, so the division never divides by zero and a
     * 0x0 size gives "1:1". A 1080x1920 size with rotation 90 takes the swapped branch, where
     * 1920/1080 is about 1.78, giving "1920:1080".
     */
    private fun applyAspectRatio(
        layout: ConstraintLayout,
        viewId: Int,
        dimensions: Size,
        rotationDegrees: Int
    ) {
        val width = dimensions.width.takeIf { it > 0 } ?: 1
        val height = dimensions.height.takeIf { it > 0 } ?: 1
        val safeRotation = rotationDegrees % 360

        // Ratios above 1.8 are replaced by a fixed string: 2000x1000 unrotated gives 2.0, so
        // "16:9"; 1920x1080 gives about 1.78, so "1920:1080".
        val ratio = if (safeRotation in 45..135) {
            // Rotated 90 or 270 degrees, swap the ratio
            if (height.toFloat() / width > 1.8) {
                "16:9"
            } else {
                String.format("%d:%d", height, width)
            }
        } else {
            // No rotation, use normal ratio
            if (width.toFloat() / height > 1.8) {
                "16:9"
            } else {
                String.format("%d:%d", width, height)
            }
        }

        // Cloning copies the layout's current constraints, so applying the set changes only this
        // view's ratio.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.setDimensionRatio(viewId, ratio)
        constraintSet.applyTo(layout)
    }


    /**
     * The placeholder colour is set only when the image view has no background yet, so an existing
     * background is left as it is.
     */
    private fun updateColors() {
        with(binding as ItemDetailBinding) {
            // Title text color
            titleTextView.setTextColor(theme.onSurfaceColor.withAlphaFraction(0.87f))
            // Background color if no thumbnail was loaded
            if (imageView.background == null) {
                imageView.setBackgroundColor(getBackgroundColor())
            }
        }
    }

    /**
     * The aspect ratio is applied before any image load, and the rotation passed in is whatever
     * getSpanSize returns (0 by default).
     */
    override fun bindContent(content: UiMediaFile.Content) {
        with(binding as ItemDetailBinding) {
            val imageSize = getImageSize(content)
            val rotation = getSpanSize(content)
            applyAspectRatio(rootConstraintLayout, imageView.id, imageSize, rotation)
            updateColors()

            // Title
            if (getStaggeredGridLayout().showTitle) {
                val title = getTitle(content)
                if (title != null) {
                    titleTextView.text = title
                    titleTextView.show()
                } else {
                    titleTextView.gone()
                }
            } else {
                titleTextView.gone()
            }

            // Content duration of audio and video files
            val duration = getDurationMillis(content)
            if (duration != null) {
                durationTextView.text = context.formatDuration(duration)
                durationTextView.show()
            } else {
                durationTextView.gone()
            }

            // GIF label
            gifTextView.show(content.media.mimeType.endsWith("image/gif", ignoreCase = true))

            // Sample label
            sampleTextView.show(content.media.isSample)

            // Uses MediaFile equality; the same media keeps its already loaded image instead of
            // starting a new Glide request.
            val isReloadRequired = boundMedia != content.media

            if (isReloadRequired) {
                loadImage(content)
            }
        }
    }

    /**
     * The holder itself is both click and long-click listener for the whole item.
     */
    @CallSuper
    override fun bindListeners(content: UiMediaFile.Content) {
        super.bindListeners(content)
        with(binding as ItemDetailBinding) {
            // Touch
            rootConstraintLayout.setOnClickListener(this@MediaViewHolder)
            rootConstraintLayout.setOnLongClickListener(this@MediaViewHolder)
        }
    }

    /**
     * Selected items get the selected drawable tinted with the theme's primary colour; whatever
     * drawableCompat returns, including null, becomes the badge background.
     */
    override fun updateSelectionBackground(selected: Boolean) {
        val interaction = config.selection
        if (interaction !is Selection.MultiSelection) {
            // No icon visibility adaptation needed
            return
        }

        with(binding as ItemDetailBinding) {
            if (selected) {
                context.drawableCompat(R.drawable.selection_count_selected)?.apply {
                    // Paint icon
                    setTint(theme.primaryColor)
                }
            } else {
                context.drawableCompat(R.drawable.selection_count_unselected)
            }.let {
                selectionCountTextView.background = it
            }
        }
    }

    /**
     * A negative index means not selected and clears the badge; index 0 shows "1".
     */
    override fun setSelectionIndex(index: Int) {

        when (config.selection) {
            is Selection.MultiSelection -> {
                with(binding as ItemDetailBinding) {
                    selectionCountTextView.text = if (index >= 0) {
                        // Already selected item; show its 1-based selection index
                        "${index + 1}"
                    } else {
                        null
                    }
                }
            }
            else -> with(binding as ItemDetailBinding) {
                selectionCountTextView.text = null
            }
        }
    }

    /**
     * Outside multi-selection the badge is hidden whatever isVisible says.
     */
    override fun setSelectionCountVisible(isVisible: Boolean) {
        with(binding as ItemDetailBinding) {
            when (config.selection) {
                is Selection.MultiSelection -> {
                    selectionCountTextView.show(isVisible)
                }
                else -> selectionCountTextView.gone()
            }
        }
    }

    @JvmName("placeholderBackgroundColor")
    fun getBackgroundColor(): Int {
        return backgroundColor
    }

    /**
     * bindContent depends on this, so a holder configured with any other layout passes an
     * IllegalArgumentException to logAndRethrow with the "bcl_file_picker" tag.
     */
    fun getStaggeredGridLayout(): Layout.StaggeredGridLayout {
        return when (val l = config.layout) {
            is Layout.StaggeredGridLayout -> l
            else -> logAndRethrow(
                IllegalArgumentException("Invalid layout info found!"),
                tag = "bcl_file_picker"
            )
        }
    }

    /**
     * Hooks read by bindContent; null from getDurationMillis hides the duration label, and
     * getSpanSize below supplies the rotation degrees given to applyAspectRatio.
     */
    abstract fun getImageSize(content: UiMediaFile.Content): Size
    abstract fun getDurationMillis(content: UiMediaFile.Content): Long?
    abstract fun getTitle(content: UiMediaFile.Content): String?
    open fun getSpanSize(content: UiMediaFile.Content): Int {
        return 0
    }

    /**
     * In the first branch a ThumbnailSource's thumbnail uri is used when it returns one, otherwise
     * the media uri.
     */
    open fun loadImage(content: UiMediaFile.Content) {
        val mime = content.media.mimeType
        with(binding as ItemDetailBinding) {
            // MediaFileBase items, GIFs and audio load their thumbnail as it is; everything else
            // loads the uri as a bitmap over a checkerboard (CheckerBoardTransformation).
            if (content.media is MediaFileBase || mime.endsWith("image/gif", true) || mime.startsWith("audio/")) {
                Glide.with(imageView)
                    .load((content.media as? ThumbnailSource)?.getThumbnailUri(null) ?: content.media.uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            } else {
                Glide.with(imageView)
                    .asBitmap()
                    .centerCrop()
                    .load(content.media.uri)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .transform(CheckerBoardTransformation())
                    .into(imageView)
            }
        }
        // Recorded after starting the request so later binds of the same media skip loading.
        boundMedia = content.media
    }

    /**
     * Reloads unconditionally, bypassing the boundMedia check; does nothing when no content is
     * bound.
     */
    override fun refreshContent() {
        super.refreshContent()
        val c = content ?: return
        loadImage(c)
    }

    /**
     * Clearing the Glide request before nulling the drawable keeps a pending load from filling the
     * view afterwards.
     */
    override fun resetViews(position: Int) {
        super.resetViews(position)
        with(binding as ItemDetailBinding) {
            Glide.with(imageView).clear(imageView)
            imageView.setImageDrawable(null)
            titleTextView.text = null
            durationTextView.gone()
            gifTextView.gone()
            sampleTextView.gone()
        }
        // Forces the next bindContent to load the image again.
        boundMedia = null
        // Reapplies the title colour and, if no background is set, the placeholder colour.
        updateColors()
    }

    /**
     * Detaches both listeners and cancels the image request; boundMedia is reset so a later bind
     * reloads.
     */
    @CallSuper
    override fun unbindViews() {
        super.unbindViews()
        with(binding as ItemDetailBinding) {
            rootConstraintLayout.setOnLongClickListener(null)
            rootConstraintLayout.setOnClickListener(null)
            Glide.with(imageView).clear(imageView)
            imageView.setImageDrawable(null)
            durationTextView.gone()
            gifTextView.gone()
            titleTextView.text = null
            boundMedia = null
        }
    }

    /**
     * When selection is disabled, taps do nothing; otherwise only a tap on the root view calls
     * onItemClick.
     */
    @CallSuper
    override fun onClick(v: View) {
        // No interactions
        val interaction = config.selection
        if (!interaction.enabled) {
            return
        }
        with(binding as ItemDetailBinding) {
            when (v.id) {
                rootConstraintLayout.id -> {
                    // Item click
                    onItemClick()
                }
            }
        }
    }

    /**
     * onItemLongClick runs even when selection is disabled; the returned mediaPreview flag tells
     * Android whether the long press was consumed.
     */
    override fun onLongClick(view: View): Boolean {
        // Long click on content
        onItemLongClick()
        return config.mediaPreview
    }

    /**
     * Lazy initializer for backgroundColor.
     */
    private object ColumnCountProvider : () -> Int {
        override fun invoke(): Int = placeholderColor()
    }

}
