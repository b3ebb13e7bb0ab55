/*
 * Supplies MediaFileListAdapter with the view holders for its three layouts: grid, list and
 * staggered. Each factory ignores viewType and builds its holder from the parent through that
 * holder's create.
 */
package adapter

import android.view.ViewGroup
import app.media3.MediaFileListAdapter
import gridholder.GridViewHolder
import listholder.ListViewHolder
import staggeredholder.StaggeredViewHolder
import viewholder.MediaViewHolder

/**
 * open, so subclasses can override single factories; adapterId goes unchanged to
 * MediaFileListAdapter.
 */
open class MediaAdapter(adapterId: String) : MediaFileListAdapter(adapterId) {
    override fun createGridViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaViewHolder<*> {
        return GridViewHolder.create(parent)
    }

    override fun createListViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaViewHolder<*> {
        return ListViewHolder.create(parent)
    }

    override fun createStaggeredViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaViewHolder<*> {
        return StaggeredViewHolder.create(parent)
    }
}
