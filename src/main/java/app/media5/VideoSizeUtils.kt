/*
 * Estimates output video size in bytes from a frame rate read from vfr[25], a frame size scaled
 * for a quality, and a duration, using a factor of 0.25 per pixel and a constant audio term.
 */
package app.media5

import android.content.Context
import app.media.MediaUtils
import app.media.VideoQuality
import app.value.ValueBase
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

abstract class VideoSizeUtils {
    companion object {
        fun estimateBytesForDuration(
            duration: Long,
            vfr: ValueBase,
            aspectRatio: Float,
            hasAudio: Boolean
        ): Long {
            val fps = (vfr[25] as Number).toInt()
            val size = MediaUtils.computeScaledSizeForQuality(aspectRatio, VideoQuality.QUALITY_1080P.id)
            val videoBitRate = fps * 0.25f * size.width * size.height
            val audioBitRate = 1411200L
            // Example: if fps is 30 and the size is 1920x1080, a duration of 10 gives 19,440,000 +
            // 1,764,000 = 21,204,000. hasAudio then doubles the whole sum to 42,408,000, and the
            // audio term is added in either case.
            val bytes = videoBitRate * duration / 8 + duration * audioBitRate / 8
            return (if (hasAudio) bytes * 2 else bytes).roundToLong()
        }

        fun estimateFileSize(
            context: Context,
            quality: Int,
            videoInfo: VideoEditSession,
            vfr: ValueBase,
        ): Long {
            val fps = (vfr[25] as Number).toInt()
            // The range is truncated to whole seconds, so 2,500 ms counts as 2 and a range under
            // one second estimates 0.
            val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(videoInfo.endTime - videoInfo.startTime)
            val size = MediaUtils.computeScaledSizeForQuality(videoInfo.cropWidth / videoInfo.cropHeight, quality)
            val videoBitRate = fps * 0.25f * size.width * size.height
            val audioBitRate = 1411200L
            val bytes = videoBitRate * durationSeconds / 8 + durationSeconds * audioBitRate / 8
            return (if (videoInfo.getAudioUri(context) != null) bytes * 2 else bytes).roundToLong()
        }
    }
}
