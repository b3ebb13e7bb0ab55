package app.media3

import android.os.Bundle
import app.playback.EventCallback
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

/**
 * Hears the events of a MediaFileListAdapter's items (taps, long presses) and selection changes.
 */
interface MediaItemEventListener : EventCallback {
    fun onEventFromList(action: String, position: Int, item: UiMediaFile, extras: Bundle?)

    fun onSelectionChanged(mediaFile: MediaFile, key: String, position: Int, selected: Boolean) {}

    override fun onEvent(event: String, status: Int, data: Any?, extra: Bundle?) {
        if (data is UiMediaFile) onEventFromList(event, status, data, extra)
    }
}
