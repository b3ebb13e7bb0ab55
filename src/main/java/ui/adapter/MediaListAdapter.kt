/*
 * Seals view holder creation so the RecyclerView entry point always delegates to
 * createItemViewHolder, which each subclass supplies.
 */
package ui.adapter

import android.view.ViewGroup
import androidx.annotation.CallSuper
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import app.adapter.ItemViewHolder

abstract class MediaListAdapter : MediaCollectionListAdapter() {

    @CallSuper
    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    abstract fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder
}
