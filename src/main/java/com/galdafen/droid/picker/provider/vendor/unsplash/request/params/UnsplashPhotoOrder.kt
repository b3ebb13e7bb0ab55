/*
 * Pairs each photo sort order with the lowercase string toString returns.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.request.params

import androidx.annotation.Keep

@Keep
enum class UnsplashPhotoOrder(val value: String) {
    LATEST("latest"), OLDEST("oldest"), POPULAR("popular");

    override fun toString(): String = value
}
