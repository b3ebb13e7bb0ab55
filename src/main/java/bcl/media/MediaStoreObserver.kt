/*
 * Watches the device's external image, video and audio collections and forwards changed entries to
 * registered listeners. The single instance, built once through the companion, registers three
 * observers when constructed; each passes non-null change URIs, on the handler from mainHandler(),
 * to checkUri. checkUri queries the content resolver and decides whether to notify. The listener
 * set and the set of held-back URIs are shared by all three observers.
 */
package bcl.media

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import bcl.listener.MediaListener
import app.androidext.mainHandler
import app.content.getFileLength
import app.content.hasMatchingId
import app.log.logThrowableWarning

class MediaStoreObserver private constructor(private val context: Context) {
    /**
     * Adding the same listener twice has no effect, because this is a set.
     */
    private val listeners: MutableSet<MediaListener> by lazy { mutableSetOf() }
    /**
     * Holds URIs whose row exists but whose file length is zero or less; a later change for one of
     * them with no matching row is dropped instead of reported.
     */
    private val pendingUris: MutableSet<Uri> by lazy { hashSetOf() }

    init {
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            ImageObserver()
        )

        context.contentResolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            true,
            VideoObserver()
        )

        context.contentResolver.registerContentObserver(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            true,
            AudioObserver()
        )
    }

    fun addListener(listener: MediaListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: MediaListener) {
        listeners.remove(listener)
    }

    // Entries whose file is still empty are held back until a later change; removing a held-back entry is not reported.
    private fun checkUri(uri: Uri) {
        try {
            if (context.contentResolver.hasMatchingId(uri)) {
                if (context.contentResolver.getFileLength(uri) <= 0) {
                    pendingUris.add(uri)
                    return
                }
                // Once the file has content, the URI leaves the pending set, so a later removal of
                // it is reported.
                pendingUris.remove(uri)
            } else {
                if (uri in pendingUris) {
                    pendingUris.remove(uri)
                    return
                }
            }

            for (listener in listeners) {
                listener.onMediaChanged(uri)
            }
        } catch (e: Exception) {
            // An exception from the resolver queries or from a listener is logged and not
            // rethrown.
            logThrowableWarning(e, "Something went wrong while checking media store", "bcl_file_picker")
        }
    }

    inner class ImageObserver : ContentObserver(mainHandler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            if (uri == null) return
            checkUri(uri)
        }
    }

    inner class VideoObserver : ContentObserver(mainHandler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            if (uri == null) return
            checkUri(uri)
        }
    }

    inner class AudioObserver : ContentObserver(mainHandler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            if (uri == null) return
            checkUri(uri)
        }
    }

    companion object {
        @Volatile
        private var instance: MediaStoreObserver? = null

        fun getOrCreate(context: Context): MediaStoreObserver =
            instance ?: synchronized(MediaStoreObserver::class) {
                instance ?: MediaStoreObserver(context.applicationContext).also { instance = it }
            }
    }
}
