/*
 * Names the dimension, width or height, that a square is sized from.
 */
package com.galdafen.droid.common.widget.image.params

import androidx.annotation.Keep

@Keep
enum class SquareBy {
    WIDTH,
    HEIGHT
}
