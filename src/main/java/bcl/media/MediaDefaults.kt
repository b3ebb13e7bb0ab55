package bcl.media

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * The accent colour of a media file or collection that brings none of its own: none.
 */
@ColorInt
fun defaultMediaFileValue(): Int = Color.TRANSPARENT
