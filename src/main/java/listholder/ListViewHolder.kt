/*
 * Binds a picker list row; the base holder asks it for the title and the subtitle text of each
 * item.
 */
package listholder

import android.view.ViewGroup
import app.androidext.formatDuration
import app.androidext.layoutInflater
import app.binding2.SummaryBinding
import app.picker.holder.MediaItemViewHolder
import com.galdafen.droid.picker.provider.media.DurationItem
import com.galdafen.droid.picker.provider.media.VideoItem
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

/** A media item of a list: its image, title, and play length as the subtitle. */
internal class ListViewHolder(viewBinding: SummaryBinding) : MediaItemViewHolder(viewBinding) {

    override fun getTitle(item: UiMediaFile.Content): String? = (item.media as? LocalMediaFile)?.title

    /**
     * The length is found as in the grid holder, video first and then DurationItem, and formatted
     * with the holder's context; an image has none, so its subtitle is null.
     */
    override fun getSubtitle(item: UiMediaFile.Content): String? =
        ((item.media as? VideoItem)?.durationInMs ?: (item.media as? DurationItem)?.durationInMs)
            ?.let { context.formatDuration(it) }

    companion object {
        fun create(parent: ViewGroup): ListViewHolder =
            ListViewHolder(SummaryBinding.inflate(parent.layoutInflater, parent, false))
    }
}
