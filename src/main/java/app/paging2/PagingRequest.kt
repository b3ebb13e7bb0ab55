/*
 * Builds the query parameters for a paged request. client_id comes from the caller's key, and page
 * and a clamped per_page come from pagingInfo. The subclass then adds its own entries through
 * onBuildQueryMap.
 */
package app.paging2

import android.os.Parcelable
import app.paging.PagingQuery
import com.galdafen.droid.picker.provider.paging.data.PagingInfo

abstract class PagingRequest(pagingInfo: PagingInfo) :
    PagingQuery, Parcelable {

    abstract override val pagingInfo: PagingInfo

    abstract fun MutableMap<String, String>.onBuildQueryMap()

    fun getQueryMap(key: String): Map<String, String> {
        val queryMap: MutableMap<String, String> = mutableMapOf()
        queryMap["client_id"] = key
        queryMap["page"] = pagingInfo.page.toString()
        // Clamped into 3..200, so a pageSize of 500 sends 200 and a pageSize of 0 sends 3.
        queryMap["per_page"] = pagingInfo.pageSize
            .coerceIn(MIN_PER_PAGE, MAX_PER_PAGE)
            .toString()
        // Runs last, so a subclass entry with the same key replaces the default set above.
        queryMap.onBuildQueryMap()
        return queryMap
    }

    companion object {
        const val MIN_PER_PAGE = 3
        const val MAX_PER_PAGE = 200
    }
}
