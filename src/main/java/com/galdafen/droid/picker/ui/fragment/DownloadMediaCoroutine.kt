/*
 * Downloads one picked media file into the session download directory and, on success, dispatches
 * it as a media click to the core and to its child media fragments. The work is wrapped in a
 * fade-in and a fade-out of the processing view. It first waits for the previous download job, so
 * downloads run one after another. The fade-out's listener clears isDownloadInProgress, so every
 * path after the storage check relies on that animation reaching its end.
 */
package com.galdafen.droid.picker.ui.fragment

import android.net.Uri
import android.os.Bundle
import com.galdafen.droid.common.network.data.Status
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.media.DownloadedMediaFile
import extensions.settings
import extensions.showToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import logging.logThrowableWarning
import logging.logWarning
import res.StringIds
import util.newUuid
import util.nowMillis

internal suspend fun downloadMediaCoroutine(
    predecessor: Job?,
    core: MediaFragmentCore,
    file: MediaFile,
    pos: Int,
    mimeType: String,
    contentUris: Bundle?
) {
    // Suspends until the earlier download finishes, so two downloads never drive the processing
    // view at once.
    predecessor?.join()
    val startTime = nowMillis()
    val directory = core.sessionDownloadDirectory
    //Ignore downloading if internal storage is below 100 MB to avoid disk run out
    val hasSpace = directory.usableSpace >= 1024 * 1024 * 100
    // No animation has been started on this path, so the in-progress flag has to be cleared here
    // directly.
    if (!hasSpace) {
        core.context.showToast(StringIds.low_storage_message)
        core.isDownloadInProgress = false
        return
    }
    // A fresh UUID name gives each download its own file in the session directory.
    val name = newUuid().toString()
    val localFile = directory.resolve(relative = name)
    val localUri = Uri.fromFile(localFile)

    val downloadingAnimation = core.binding.processingView.animate().alpha(1.0f)
    downloadingAnimation.setListener(ProcessingShowListener(core = core))
    downloadingAnimation.start()

    var downloadedFile: DownloadedMediaFile? = null
    val status = core.settings.download(source = file.uri, destination = localUri)
    when (status) {
        is Status.Failed -> {
            status.cause?.logThrowableWarning(
                "Media download failed from: ${file.uri}",
                tag = "bcl_file_picker"
            ) ?: "Media download failed from: ${file.uri}".logWarning(tag = "bcl_file_picker")
            core.context.showToast(StringIds.download_failed_message)
        }

        is Status.Success -> {
            // Maps the source uri to its local copy so later lookups can find the downloaded file.
            core.downloadedUrisOf[file.uri] = localUri
            downloadedFile = DownloadedMediaFile(file = file, uri = status.uri)
        }
    }
    if (downloadedFile != null) {
        // Keep the processing view shown for at least 1.5 seconds
        val timeSpentOnDownload = nowMillis() - startTime
        // Elapsed time is clamped to 0..1500 ms: 400 ms elapsed leaves a 1100 ms delay, and 2000
        // ms leaves none.
        val remainingAnimationTime = 1500L - timeSpentOnDownload.coerceIn(0L, 1500L)
        if (remainingAnimationTime > 0L) {
            delay(remainingAnimationTime)
        }
        if (core is MediaFragmentCore) {
            core.dispatchMediaClick(
                file = downloadedFile,
                pos = pos,
                mimeType = mimeType,
                contentUris = contentUris
            )
        }
        core.childFragments.forEach {
            if (it is MediaFragmentCore) {
                it.dispatchMediaClick(
                    file = downloadedFile,
                    pos = pos,
                    mimeType = mimeType,
                    contentUris = contentUris
                )
            }
        }
    }
    // Runs after success and after failure alike, so the view always fades out and the hide
    // listener clears the in-progress flag.
    val endingAnimation = core.binding.processingView.animate().alpha(0.0f)
    endingAnimation.setListener(ProcessingHideListener(core = core))
    endingAnimation.start()

}
