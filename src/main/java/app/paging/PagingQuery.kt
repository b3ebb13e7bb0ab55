package app.paging

import com.galdafen.droid.picker.provider.paging.data.PagingInfo

/**
 * A request that is loaded page by page; a null pagingInfo asks for everything at once.
 */
interface PagingQuery {
    val pagingInfo: PagingInfo?
}
