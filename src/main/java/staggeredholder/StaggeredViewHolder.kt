/*
 * Supplies the holder's hooks for the detail layout: an image size, a duration and a title, each
 * read from whichever media type carries it. create inflates the binding against the parent
 * without attaching it.
 */
package staggeredholder

import android.util.Size
import android.view.ViewGroup
import app.androidext.layoutInflater
import app.binding2.ItemDetailBinding
import com.galdafen.droid.picker.provider.media.DurationItem
import com.galdafen.droid.picker.provider.media.VideoItem
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.provider.vendor.local.data.file.image.LocalImage
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo
import com.galdafen.droid.picker.ui.data.media.UiMediaFile
import ui.viewholder.MediaViewHolder

/** A media item of a staggered grid, as high as its image's aspect ratio says. */
internal class StaggeredViewHolder(viewBinding: ItemDetailBinding) : MediaViewHolder(viewBinding) {

    /**
     * Media of any other type counts as 1x1, a square.
     */
    override fun getImageSize(content: UiMediaFile.Content): Size = when (val media = content.media) {
        is LocalVideo -> Size(media.width, media.height)
        is LocalImage -> Size(media.width, media.height)
        else -> Size(1, 1)
    }

    /**
     * VideoItem's duration comes first; DurationItem's is used when the media is not a VideoItem
     * or that duration is null. Null when neither applies.
     */
    override fun getDurationMillis(content: UiMediaFile.Content): Long? =
        (content.media as? VideoItem)?.durationInMs ?: (content.media as? DurationItem)?.durationInMs

    /**
     * Null for media that is not a LocalMediaFile.
     */
    override fun getTitle(content: UiMediaFile.Content): String? = (content.media as? LocalMediaFile)?.title

    companion object {
        /**
         * attachToParent is false because RecyclerView adds holder views itself.
         */
        fun create(parent: ViewGroup): StaggeredViewHolder =
            StaggeredViewHolder(ItemDetailBinding.inflate(parent.layoutInflater, parent, false))
    }
}
