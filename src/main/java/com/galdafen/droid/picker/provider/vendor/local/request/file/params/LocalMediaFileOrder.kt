package com.galdafen.droid.picker.provider.vendor.local.request.file.params

import androidx.annotation.Keep

/**
 * Sorting order of media files in the picker.
 *
 * Files can be sorted by title, size, date added or date modified.
 */
@Keep
enum class LocalMediaFileOrder {
    /**
     * Sort files by their title.
     */
    TITLE,

    /**
     * Sort files by their size.
     */
    SIZE,

    /**
     * Sort files by the date they were added.
     */
    ADDED_DATE,

    /**
     * Sort files by the date they were last modified.
     */
    MODIFIED_DATE

}
