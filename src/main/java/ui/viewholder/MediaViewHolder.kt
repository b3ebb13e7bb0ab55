package ui.viewholder

import android.util.Size
import android.view.View
import androidx.annotation.CallSuper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.androidext.formatDuration
import app.androidext.getDrawableCompat
import app.androidext.withAlphaFraction
import app.binding2.ItemDetailBinding
import app.log.logThrowableError
import app.picker.glide.CheckerBoardTransformation
import app.picker.media.MediaFileBase
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.config.layout.Layout
import com.galdafen.droid.picker.ui.data.config.selection.Selection
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.h_2
import u.i_2
import ui.R
import ui.color.placeholderColor
import ui.extensions.context
import ui.extensions.setGone
import ui.extensions.setVisible
import ui.image.loadMedia
import ui.transform.ThumbnailTransformation
import ui.viewholder.base.BaseMediaViewHolder
import z.r_2

internal abstract class MediaViewHolder(viewBinding: ItemDetailBinding) :
    BaseMediaViewHolder(viewBinding), View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Computed once per holder from placeholderColor() on first access.
     */
    private val backgroundColor: Int by lazy(ColumnCountProvider)
    private var boundMedia: MediaFile? = null

    private fun applyAspectRatio(
        layout: ConstraintLayout,
        viewId: Int,
        dimensions: Size,
        rotationDegrees: Int
    ) {
        // Zero or negative sizes become 1, so the ratio never divides by zero; a 0x0 size gives
        // "1:1".
        val width = dimensions.width.takeIf { it > 0 } ?: 1
        val height = dimensions.height.takeIf { it > 0 } ?: 1
        // Only results from 45 to 135 swap width and height; every other value uses the unrotated
        // branch.
        val safeRotation = rotationDegrees % 360

        // Ratios above 1.8 are replaced by a fixed string: 2000x1000 unrotated gives 2.0, so
        // "9:16"; 1920x1080 gives about 1.78, so "1920:1080".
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
                "9:16"
            } else {
                String.format("%d:%d", width, height)
            }
        }

        // Cloning keeps the layout's other constraints; only the dimension ratio of viewId
        // changes.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.setDimensionRatio(viewId, ratio)
        constraintSet.applyTo(layout)
    }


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

    override fun bindContent(content: UiMediaFile.Content) {
        with(binding as ItemDetailBinding) {
            val imageSize = getImageSize(content)
            // The span size is passed as the rotation in degrees; the default 0 means no swap.
            val rotation = getSpanSize(content)
            applyAspectRatio(rootConstraintLayout, imageView.id, imageSize, rotation)
            updateColors()

            // Title
            if (getStaggeredGridLayout().showTitle) {
                val title = getTitle(content)
                if (title != null) {
                    titleTextView.text = title
                    titleTextView.setVisible()
                } else {
                    titleTextView.setGone()
                }
            } else {
                titleTextView.setGone()
            }

            // Content duration of audio and video files
            val duration = getDurationMillis(content)
            if (duration != null) {
                durationTextView.text = context.formatDuration(duration)
                durationTextView.setVisible()
            } else {
                durationTextView.setGone()
            }

            // GIF label
            gifTextView.setVisible(content.media.mimeType.endsWith("image/gif", ignoreCase = true))

            // Sample label
            sampleTextView.setVisible(content.media.isSample)

            // Skips reloading when rebinding the media already loaded, so the image does not
            // flash; loadImage records boundMedia.
            val isReloadRequired = boundMedia != content.media

            if (isReloadRequired) {
                loadImage(content)
            }
        }
    }

    @CallSuper
    override fun bindItem(content: UiMediaFile.Content) {
        super.bindItem(content)
        with(binding as ItemDetailBinding) {
            // Touch
            rootConstraintLayout.setOnClickListener(this@MediaViewHolder)
            rootConstraintLayout.setOnLongClickListener(this@MediaViewHolder)
        }
    }

    override fun updateSelectionIcon(selected: Boolean) {
        val interaction = config.selection
        // Single selection leaves the count background unchanged.
        if (interaction !is Selection.MultiSelection) {
            // No icon visibility adaptation needed
            return
        }

        with(binding as ItemDetailBinding) {
            if (selected) {
                // Selected background is tinted with the theme's primary colour; a null drawable
                // clears the background.
                context.getDrawableCompat(R.drawable.selection_count_selected_background)?.apply {
                    // Paint icon
                    setTint(theme.primaryColor)
                }
            } else {
                context.getDrawableCompat(R.drawable.selection_count_background)
            }.let {
                selectionCountTextView.background = it
            }
        }
    }

    override fun updateSelectionIndex(index: Int) {

        when (config.selection) {
            is Selection.MultiSelection -> {
                with(binding as ItemDetailBinding) {
                    // A negative index means not selected and clears the text; index 0 shows "1".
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

    override fun updateSelectionCountVisibility(isVisible: Boolean) {
        with(binding as ItemDetailBinding) {
            // Without multi-selection the count is always hidden, whatever isVisible says.
            when (config.selection) {
                is Selection.MultiSelection -> {
                    selectionCountTextView.setVisible(isVisible)
                }
                else -> selectionCountTextView.setGone()
            }
        }
    }

    fun getBackgroundColor(): Int {
        return backgroundColor
    }

    fun getStaggeredGridLayout(): Layout.StaggeredGridLayout {
        // Any other layout is reported through logThrowableError; this holder supports only the
        // staggered grid.
        return when (val l = config.layout) {
            is Layout.StaggeredGridLayout -> l
            else -> logThrowableError(
                IllegalArgumentException("Invalid layout info found!"),
                tag = "bcl_file_picker"
            )
        }
    }

    abstract fun getImageSize(content: UiMediaFile.Content): Size
    abstract fun getDurationMillis(content: UiMediaFile.Content): Long?
    abstract fun getTitle(content: UiMediaFile.Content): String?
    open fun getSpanSize(content: UiMediaFile.Content): Int {
        return 0
    }

    open fun loadImage(content: UiMediaFile.Content) {
        val mime = content.media.mimeType
        with(binding as ItemDetailBinding) {
            // MediaFileBase items, GIFs and audio go through loadMedia with
            // ThumbnailTransformation; everything else loads the uri with Glide and
            // CheckerBoardTransformation.
            if (content.media is MediaFileBase || mime.endsWith("image/gif", true) || mime.startsWith("audio/")) {
                imageView.loadMedia(content.media, LoadOptionsConfigurator)
            } else {
                Glide.with(imageView)
                    .e()
                    .i()
                    .load(content.media.uri)
                    .L0(h_2.k())
                    .o0(CheckerBoardTransformation())
                    .into(imageView)
            }
        }
        // Recorded so bindContent can skip reloading the same media.
        boundMedia = content.media
    }

    override fun reloadMedia() {
        super.reloadMedia()
        // Nothing is reloaded when no content is bound.
        val c = content ?: return
        loadImage(c)
    }

    override fun unbind(position: Int) {
        super.unbind(position)
        with(binding as ItemDetailBinding) {
            r_2.a(imageView)
            // Clears the image so a reused holder does not show the previous item's picture.
            imageView.setImageDrawable(null)
            titleTextView.text = null
            durationTextView.setGone()
            gifTextView.setGone()
            sampleTextView.setGone()
        }
        // Runs after clearing so the placeholder background is applied again if none is set.
        updateColors()
    }

    @CallSuper
    override fun recycle() {
        super.recycle()
        with(binding as ItemDetailBinding) {
            // Listeners are removed here; bindItem attaches them again.
            rootConstraintLayout.setOnLongClickListener(null)
            rootConstraintLayout.setOnClickListener(null)
            r_2.a(imageView)
            imageView.setImageDrawable(null)
            durationTextView.setGone()
            gifTextView.setGone()
            titleTextView.text = null
        }
    }

    @CallSuper
    override fun onClick(v: View) {
        // No interactions
        val interaction = config.selection
        // Clicks are ignored entirely while selection is disabled.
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

    override fun onLongClick(view: View): Boolean {
        // Long click on content
        onItemLongClick()
        // onItemLongClick always runs; the event is consumed only when mediaPreview is true.
        return config.mediaPreview
    }

    private object ColumnCountProvider : () -> Int {
        override fun invoke(): Int = placeholderColor()
    }

    /**
     * Passed to loadMedia; adds ThumbnailTransformation to each load.
     */
    private object LoadOptionsConfigurator : (i_2.a_2) -> Unit {
        override fun invoke(b: i_2.a_2) {
            configure(b)
        }

        private fun configure(b: i_2.a_2) {
            b.a(false)
            b.t(ThumbnailTransformation())
        }
    }
}
