/*
 * Base for search fragments that live inside a MediaCollectionFragment and pass every search
 * action and query read to that parent through requireCollection. submitQuery trims the query and
 * skips it while the parent is loading or when it equals the query of the loaded search result.
 * clearQuery cancels the parent's search. Subclasses supply only clearInput, which closeIfOpen
 * calls while search is active.
 */
package app.search

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.viewbinding.ViewBinding
import app.log.logAndRethrow
import app.mediacollection.ui.MediaCollectionFragment
import app.ui.BaseBindingFragment
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.collection.data.Result

abstract class BaseMediaSearchFragment<VB : ViewBinding> :
    BaseBindingFragment<VB>() {

    fun closeIfOpen() {
        if (!isSearchOpen()) return
        clearInput()
    }

    fun dismissSearch() {
        if (!canDismiss()) return
        requireCollection().markSearchLoading()
    }

    /**
     * Returns true only when the parent is not loading and search is not active.
     */
    private fun canDismiss(): Boolean {
        if (requireCollection().isLoading) return false
        if (isSearchOpen()) return false
        return true
    }

    fun clearQuery() {
        requireCollection().cancelSearch()
    }

    fun submitQuery(query: String, extras: Bundle?) {
        if (requireCollection().isLoading) return
        val nQuery = query.trim()
        if (getCurrentQuery() == nQuery) return
        requireCollection().performSearch(nQuery, extras)
    }

    fun getCurrentQuery(): String {
        // Returns an empty string when nothing is loaded or the loaded result is not a search
        // result, so submitting a blank query then does nothing.
        val result = (requireCollection().loadedResult ?: return "")
        if (result !is Result.MediaSearchResult) return ""
        return result.searchQuery
    }

    protected abstract fun clearInput()

    fun isSearchOpen(): Boolean {
        return requireCollection().isSearchActive
    }

    fun getCollectionState(): LiveData<Boolean> {
        return requireCollection().searchActiveData
    }

    fun getMediaTheme(): MediaTheme {
        return requireCollection().theme
    }

    fun requireCollection(): MediaCollectionFragment<*, *, *> {
        // Throws through logAndRethrow when the parent binding fragment is not a
        // MediaCollectionFragment, so every method here needs the fragment to be attached under
        // one.
        return getParentBindingFragment() as? MediaCollectionFragment<*, *, *>
            ?: logAndRethrow(
                IllegalStateException("Media Search Fragment is not attached to a parent MediaCollectionFragment"),
                tag = "bcl_user_interface"
            )
    }
}
