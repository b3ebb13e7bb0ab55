package app.result

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A stretch of a video's audio that the extract sheet hands back without writing a file
 * ("imported_extracted_music"): the source, its name and the chosen range in milliseconds.
 */
@Parcelize
class AudioResultBuilder(
    var audioPath: String = "",
    var name: String? = null,
    var startMs: Long = 0,
    var endMs: Long = 0,
    var durationMs: Long = 0
) : Parcelable
