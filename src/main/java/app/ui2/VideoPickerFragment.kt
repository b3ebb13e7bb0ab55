/*
 * Lists local videos from a single collection in a picker grid. newInstance stores the collection
 * request in the arguments, and the lazy request property reads it back from there.
 * createPagingSource queries that collection through the lazily built MediaRepository. It uses the
 * sort order saved in AppPreferences and keeps only MP4 files with a positive duration. Other
 * overrides set the grid layout, the item adapter, the black surface theme and the videos
 * permission.
 */
package app.ui2

import android.graphics.Color
import androidx.core.os.BundleCompat
import androidx.paging.PagingSource
import app.androidext.withArguments
import adapter.MediaAdapter
import app.media3.MediaFileListAdapter
import app.media5.AppPreferences
import app.media5.DimensionUtils
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo
import com.galdafen.droid.picker.ui.data.config.MediaListConfig
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.collection.data.MediaListRequest
import media.paging.MediaRepository
import picker.fragment.BaseLocalMediaFragment

class VideoPickerFragment : BaseLocalMediaFragment<LocalVideo>() {

    /**
     * Built on first access, so the fragment must already have a context by then.
     */
    val picker: MediaRepository by lazy {
        MediaRepository.Builder(context).build()
    }

    /**
     * Reads the "extra_request" argument written by newInstance. If it is absent, the first access
     * throws a RuntimeException.
     */
    val request: MediaListRequest.Collection by lazy {
        BundleCompat.getParcelable(
            requireArguments(),
            "extra_request",
            MediaListRequest.Collection::class.java
        ) ?: throw RuntimeException()
    }

    /**
     * The adapter's key is derived from cacheKey, for example "abc" becomes "abc_gallery_item".
     */
    override fun createAdapter(): MediaFileListAdapter = MediaAdapter("${cacheKey}_gallery_item")

    override fun createDefaultConfig(): MediaListConfig {
        return super.createDefaultConfig()
            .buildUpon()
            .configureLayout {
                // Four columns, with 6 dp margins converted to pixels for the current display
                // density.
                setSpanCount(4)
                setItemMargin(DimensionUtils.dpToPx(context, 6f))
            }
            .configureSingleSelection()
            .setMediaPreview(true)
            .build()
    }

    override fun createPagingSource(): PagingSource<*, *> {
        // Preferences are read each time a paging source is created, so a changed sort order
        // applies to the next source.
        val preferences = AppPreferences(context)
        return picker.videoPagingSource {
            addCollection(request.collection as LocalMediaCollection)
            // "Newest First" sorts by date_modified descending and "Oldest First" sorts ascending.
            // Any other value adds no ordering.
            when {
                preferences.sortOrder == "Newest First" -> {
                    addOrderBy("date_modified") { setDescending() }
                }

                preferences.sortOrder == "Oldest First" -> {
                    addOrderBy("date_modified") { setDescending(false) }
                }
            }
            // Rows need a duration above 0 and a mime_type that matches "video/mp4".
            whereClause("duration") {
                moreThan(0)
                addAndClause("mime_type") { like("video/mp4")  }
            }
        }
    }

    override fun buildTheme(parentTheme: MediaTheme?): MediaTheme? {
        // A null parent theme yields null. Otherwise the only change is a black surface colour.
        return parentTheme?.buildUpon()
            ?.setSurfaceColor(Color.BLACK)
            ?.build()
    }

    override fun loadInitialSelection(): List<Permission> {
        return listOf(Permission.videos())
    }

    companion object {
        /**
         * This is the intended way to create the fragment, because the request property fails
         * without the argument it sets.
         */
        fun newInstance(request: MediaListRequest.Collection): VideoPickerFragment {
            return VideoPickerFragment().also {
                it.withArguments {
                    putParcelable("extra_request", request)
                }
            }
        }
    }
}
