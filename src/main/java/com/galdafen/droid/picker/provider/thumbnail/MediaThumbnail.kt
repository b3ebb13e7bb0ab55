/*
 * Lets an item give a per-size thumbnail cache key and report whether that thumbnail comes from
 * disk, memory or network.
 */
package com.galdafen.droid.picker.provider.thumbnail

import android.util.Size
import androidx.annotation.Keep

interface MediaThumbnail {

    @Keep
    enum class SourceType {
        DISK, MEMORY, NETWORK
    }

    fun getThumbnailCacheKey(size: Size): String

    fun getThumbnailSourceType(size: Size): SourceType
}
