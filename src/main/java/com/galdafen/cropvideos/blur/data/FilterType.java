/*
 * Filter kinds; BlurData parcels them by ordinal, so order matters.
 */
package com.galdafen.cropvideos.blur.data;

public enum FilterType {
    PIXELATE,
    GAUSSIAN,
    HEXAGONAL,
    POINTILLISE,
    CRYSTALLIZE
}
