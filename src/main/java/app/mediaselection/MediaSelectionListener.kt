package app.mediaselection

import android.os.Bundle
import com.galdafen.droid.picker.provider.media.MediaFile

/**
 * Hears a MediaSelectionManager: the selected count, each item selected or deselected, and the
 * list of files handed on as the screen's result.
 */
interface MediaSelectionListener {
    fun onSelectedCountChanged(count: Int) {}

    fun onItemSelectionChanged(mediaFile: MediaFile, key: String, position: Int, selected: Boolean) {}

    fun onMediaFileListChanged(mediaFileList: List<MediaFile>, bundle: Bundle?) {}
}
