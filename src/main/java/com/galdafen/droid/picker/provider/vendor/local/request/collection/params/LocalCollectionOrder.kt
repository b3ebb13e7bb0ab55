package com.galdafen.droid.picker.provider.vendor.local.request.collection.params

import androidx.annotation.Keep

/**
 * Sorting order of local collections in the picker.
 */
@Keep
enum class LocalCollectionOrder {
    /**
     * Sort collections by their title.
     */
    TITLE,

    /**
     * Sort collections by the number of media files they contain.
     */
    NUMBER_OF_MEDIA_FILES
}
