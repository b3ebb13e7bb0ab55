package com.galdafen.droid.common.utils.bitmap

import androidx.annotation.Keep

/**
 * ScaleType.kt
 *
 * Represents how a image should be scaled.
 */
@Keep
enum class ScaleType {
    /**
     * Declaration order sets each constant's ordinal: FIT is 0, FILL is 1.
     */
    FIT,
    FILL
}
