/*
 * Reads a video's width, height, duration and MIME type once at construction and turns them into a
 * Success or a Failure result in checkSupport. Each Failure carries a Status and a localized
 * message. The checks run in a fixed order: missing width or MIME type first, then a duration
 * under 5000 ms, then whether the MIME type is one of three accepted strings, and last the pixel
 * count against THRESHOLD.
 */
package transcode

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.media5.VideoUtils
import app.util.StorageMonitor
import app.value.UriValue
import com.galdafen.cropvideos.R

class MediaSupportChecker(private val context: Context, uri: Uri) {
    private val extractor by lazy { UriValue(context,uri) }
    private val storageAvailable by lazy { StorageMonitor.getInstance().availableSpace(context) }

    companion object {
        // Largest pixel count (width * height) accepted without transcoding.
        private const val THRESHOLD = 3686400L
    }

    /**
     * Width and height are read eagerly in the constructor and exposed read-only, so callers see
     * the same values that checkSupport used.
     */
    var width = VideoUtils.extractLongMetadataFromUri(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        private set

    var height = VideoUtils.extractLongMetadataFromUri(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        private set

    private var durationMs =
        VideoUtils.extractLongMetadataFromUri(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION)

    private var mimeType =
        VideoUtils.extractStringMetadata(context, uri, MediaMetadataRetriever.METADATA_KEY_MIMETYPE)

    enum class Status {
        NEED_TRANSCODING , MIME_NOT_SUPPORTED, MIN_DURATION, LOW_STORAGE
    }

    sealed class Result {
        object Success : Result()
        class Failure(val status: Status, val message: String) : Result()
    }

    fun checkSupport(): Result {
        // A zero width or null MIME type takes priority over a short duration. For example, width
        // 0 with a duration of 3000 ms gives MIME_NOT_SUPPORTED rather than MIN_DURATION.
        return if (width == 0L || durationMs < 5000 || mimeType == null) {
            if (width == 0L || mimeType == null) {
                Result.Failure(
                    Status.MIME_NOT_SUPPORTED, context.getString(R.string.media_4000)
                )
            } else {
                Result.Failure(
                    Status.MIN_DURATION, context.getString(R.string.media_3000)
                )
            }
        } else if (mimeType!!.equals(context.getString(R.string.mime_1), ignoreCase = true)
            || mimeType!!.equals(context.getString(R.string.mime_2), ignoreCase = true)
            || mimeType!!.equals(context.getString(R.string.mime_3), ignoreCase = true)
        ) {
            // The product is computed as a Long. For example, 1920*1080 = 2073600 passes, while
            // 3840*2160 = 8294400 exceeds the limit and gives NEED_TRANSCODING.
            if (width * height <= THRESHOLD) {
                Result.Success
            } else {
                Result.Failure(
                    Status.NEED_TRANSCODING, context.getString(R.string.media_4002)
                )
            }
        } else {
            // A MIME type that matches none of the three accepted strings, even ignoring case,
            // fails with a message different from the one for missing metadata.
            Result.Failure(Status.MIME_NOT_SUPPORTED, context.getString(R.string.media_4001))
        }
    }
}
