/*
 * Immutable holder describing a shape option, its icons and drawables.
 */
package com.galdafen.cropvideos.blur.data

data class ShapeModel(
    val iconName: String,
    val icon: Int,
    val solidDrawable: Int,
    val borderDrawable: Int,
    val shapeType: ShapeType
)
