/*
 * Binds a picker grid cell; the base holder asks it for the play length and title of the item it
 * shows.
 */
package gridholder

import android.view.ViewGroup
import app.androidext.layoutInflater
import app.binding2.DetailInfoBinding
import app.picker.view.MediaItemViewHolder
import com.galdafen.droid.picker.provider.media.DurationItem
import com.galdafen.droid.picker.provider.media.VideoItem
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

/** A media item of a grid: its image, with the play length of videos and audio. */
internal class GridViewHolder(viewBinding: DetailInfoBinding) : MediaItemViewHolder(viewBinding) {

    /**
     * VideoItem does not extend DurationItem, so both are tried, video first; audio matches
     * through DurationItem, and images give null.
     */
    override fun getDurationMs(content: UiMediaFile.Content): Long? =
        (content.media as? VideoItem)?.durationInMs ?: (content.media as? DurationItem)?.durationInMs

    /**
     * Only local media files carry a title; any other item gives null.
     */
    override fun getTitle(content: UiMediaFile.Content): String? = (content.media as? LocalMediaFile)?.title

    companion object {
        fun create(parent: ViewGroup): GridViewHolder =
            GridViewHolder(DetailInfoBinding.inflate(parent.layoutInflater, parent, false))
    }
}
