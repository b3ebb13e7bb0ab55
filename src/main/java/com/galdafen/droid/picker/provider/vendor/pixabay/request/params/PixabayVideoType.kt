/*
 * Lists the Pixabay video types, each mapped to the lowercase string that toString returns.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.params

import androidx.annotation.Keep

@Keep
enum class PixabayVideoType(val value: String) {
    ALL("all"),
    FILM("film"),
    ANIMATION("animation");

    override fun toString(): String = value
}
