package com.galdafen.droid.picker.ui.fragment

import android.graphics.Rect
import android.os.Bundle
import androidx.viewbinding.ViewBinding
import app.ui.BaseBindingFragment
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.fragment.utils.capture.CapturedMedia

/**
 * The screen a picker shows: it hosts the collection and list fragments below it, which share its
 * theme, selection and collection states, and it receives the files the user picks there.
 */
abstract class MediaFragmentCore<VB : ViewBinding> : BaseBindingFragment<VB>() {

    /** The files picked in a list below, with the extras the list sent. */
    open fun onMediaFilesSelected(mediaFileList: List<MediaFile>, extras: Bundle?) {}

    /**
     * Asked to show a media file large (a long press in a list that shows previews). This picker
     * has no preview screen (media/preview/MediaPreviewFragment is left out of the build), so
     * nothing is shown.
     */
    open fun showPreview(mediaFile: MediaFile, globalPosition: Rect?) {}

    /** Asked to capture a new media file with the camera; the screen says what that does. */
    abstract fun startCapture(capture: CapturedMedia)
}
