/*
 * Immutable holder pairing a filter type with its name and image resource.
 */
package com.galdafen.cropvideos.blur.data

data class EffectModel(
    val gifName: String,
    val image: Int,
    val filterType: FilterType
)
