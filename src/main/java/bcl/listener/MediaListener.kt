package bcl.listener

import android.net.Uri

/**
 * Hears of a media store entry that was added, changed or removed.
 */
interface MediaListener {
    fun onMediaChanged(uri: Uri)
}
