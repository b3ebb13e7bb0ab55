package com.galdafen.droid.picker.provider.thumbnail

import android.net.Uri
import android.util.Size

/**
 * A media item that can show a thumbnail: where it is loaded from, for a requested size.
 */
interface ThumbnailSource : MediaThumbnail {
    fun getThumbnailUri(size: Size?): Uri?
}
