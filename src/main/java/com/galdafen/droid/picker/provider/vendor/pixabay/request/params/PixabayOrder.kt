/*
 * Lists the Pixabay result orders, each mapped to the lowercase string that toString returns.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.request.params

import androidx.annotation.Keep

@Keep
enum class PixabayOrder(val value: String) {
    POPULAR("popular"),
    LATEST("latest");

    override fun toString(): String = value
}
