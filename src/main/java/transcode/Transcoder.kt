/*
 * Re-encodes a whole video into a new .mp4 output scaled to fit maxWidth and maxHeight, with the
 * scaling taking the source rotation into account. Rotation, duration and the target size are
 * computed in the constructor. The output URI and the TranscodeTask are created lazily on first
 * use. start sets the size, a trim range from 0 to the full duration, no transform and the
 * listener, and then launches the task.
 */
package transcode

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.audio.TranscodeTask
import app.media5.MediaUriUtils
import app.media5.VideoUtils
import video.Rotation
import app.video.TransformMode

class Transcoder(
    context: Context,
    uri: Uri,
    maxWidth: Long,
    maxHeight: Long
) {

        private val rotation =
        VideoUtils.extractLongMetadataFromUri(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)

    private val durationMs =
        VideoUtils.extractLongMetadataFromUri(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION)

    private val targetSize =
        VideoUtils.calculateScaledSize(context, Rotation.fromDegrees(rotation.toInt()), maxWidth, maxHeight)

    private val destination by lazy {
        MediaUriUtils.buildOutputFileUri(
            "reencode_${MediaUriUtils.getDisplayName(context, uri)}", ".mp4"
        )
    }

    private val transcoder by lazy { TranscodeTask(context, uri, destinationOrThrow) }

    /**
     * Calling cancel before start still creates the task through the lazy property, so this can
     * throw when no destination can be built.
     */
    fun cancel(){
        transcoder.cancel()
    }

    /**
     * Throws IllegalArgumentException when buildOutputFileUri returns null. The task is built from
     * this value, so a null destination also makes start and cancel throw.
     */
    val destinationOrThrow: Uri
        get() = destination ?: throw IllegalArgumentException("Destination uri can not be null")

    fun start(listener: TranscodeTask.ExtractionListener) {
        transcoder.setOutputSize(targetSize.width, targetSize.height)
        transcoder.setTrimRange(0, durationMs)
        transcoder.setTransformMode(TransformMode.NONE)
        transcoder.setListener(listener)
        transcoder.start()
    }

    companion object
}
