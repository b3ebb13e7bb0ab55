package picker.provider

import android.content.Context
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.paging.data.PagingInfo

/**
 * Serves one kind of media request: one page of it, or all of it when pagingInfo is null.
 */
interface MediaProvider {
    suspend fun loadPage(context: Context, request: Any, pagingInfo: PagingInfo?): MediaResult
}
