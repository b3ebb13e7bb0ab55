/*
 * Concrete local media list whose request, list config, result key and theme all come from its
 * argument bundle, read lazily on first use. The Builder writes those arguments under the same
 * keys, and the request drives a combined paging source from MediaRepository. All permission types
 * start selected.
 */
package picker.fragment

import androidx.core.os.BundleCompat
import androidx.paging.PagingSource
import app.androidext.withArguments
import app.log.logAndRethrow
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest.CombinedRequest
import com.galdafen.droid.picker.ui.data.config.MediaListConfig
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import media.paging.MediaRepository

class LocalMediaFragment: BaseLocalMediaFragment<LocalMediaFile>() {

    /**
     * When the bundle holds no request, the value comes from logAndRethrow with an
     * IllegalArgumentException; requireArguments also fails if no bundle was set.
     */
    private val combinedRequestLazy: Lazy<CombinedRequest> = lazy {
        BundleCompat.getParcelable(
            requireArguments(),
            EXTRA_REQUEST,
            CombinedRequest::class.java
        ) ?: logAndRethrow(IllegalArgumentException("No request found!"), tag = "bcl_file_picker")
    }

    private val mediaProviderLazy: Lazy<MediaRepository> = lazy {
        MediaRepository.Builder(context).build()
    }

    /**
     * May be null; createDefaultConfig then falls back to the parent default.
     */
    private val listConfigLazy: Lazy<MediaListConfig?> = lazy {
        BundleCompat.getParcelable(
            requireArguments(),
            EXTRA_CONFIG,
            MediaListConfig::class.java
        )
    }

    private val resultRequestKeyLazy: Lazy<String?> = lazy {
        requireArguments().getString(EXTRA_FRAGMENT_RESULT_REQUEST_KEY)
    }

    private val mediaThemeLazy: Lazy<MediaTheme?> = lazy {
        BundleCompat.getParcelable(
            requireArguments(),
            EXTRA_MEDIA_THEME,
            MediaTheme::class.java
        )
    }

    private val listConfig: MediaListConfig?
        get() = listConfigLazy.value

    private val resultRequestKey: String?
        get() = resultRequestKeyLazy.value

    /**
     * Null when the Builder was given no key, since a null string is stored under it.
     */
    fun getFragmentResultKey(): String? {
        return resultRequestKey
    }

    private val mediaTheme: MediaTheme?
        get() = mediaThemeLazy.value

    private val mediaProvider: MediaRepository
        get() = mediaProviderLazy.value

    private val combinedRequest: CombinedRequest
        get() = combinedRequestLazy.value

    override fun createDefaultConfig(): MediaListConfig {
        /**
         * If there's a config passed then only use that. Otherwise, use default.
         */
        return listConfig ?: super.createDefaultConfig()
    }

    /**
     * parentTheme is ignored, so a null argument theme yields null here.
     */
    override fun buildTheme(parentTheme: MediaTheme?): MediaTheme? {
        /**
         * Always uses the theme passed in the arguments.
         */
        return mediaTheme
    }

    override fun createPagingSource(): PagingSource<*, *> {
        return mediaProvider.combinedPagingSource(request = combinedRequest)
    }

    override fun loadInitialSelection(): List<Permission> {
        // Order is audios, photos, videos.
        return buildList {
            add(Permission.audios())
            add(Permission.photos())
            add(Permission.videos())
        }
    }

    class Builder {
        private var request: CombinedRequest? = null
        private var listConfig: MediaListConfig? = null
        private var resultRequestKey: String? = null
        private var mediaTheme: MediaTheme? = null

        fun build(): LocalMediaFragment {
            // Falls back to a request built with default settings, so the fragment's own request
            // lookup always finds one.
            val request = this.request ?: CombinedRequest.CombinedRequestBuilder().build()

            val fragment = LocalMediaFragment()
            fragment.withArguments {
                // Null values are stored as well; the matching lazy reads then return null.
                putParcelable(EXTRA_MEDIA_THEME, mediaTheme)
                putParcelable(EXTRA_REQUEST, request)
                putParcelable(EXTRA_CONFIG, listConfig)
                putString(EXTRA_FRAGMENT_RESULT_REQUEST_KEY, resultRequestKey)
            }
            return fragment
        }
    }

    companion object {
        /**
         * Each key is both written by Builder.build and read by a lazy property; renaming only one
         * side breaks the lookup.
         */
        private const val EXTRA_REQUEST = "extra_request"
        private const val EXTRA_CONFIG = "extra_config"
        private const val EXTRA_FRAGMENT_RESULT_REQUEST_KEY = "extra_fragment_result_request_key"
        private const val EXTRA_MEDIA_THEME = "extra_media_theme"
    }
}
