/*
 * Lists the Pixabay image types, each mapped to the lowercase string that toString returns.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.params

import androidx.annotation.Keep

@Keep
enum class PixabayImageType(val value: String) {
    ALL("all"),
    PHOTO("photo"),
    ILLUSTRATION("illustration"),
    VECTOR("vector");

    override fun toString(): String = value
}
