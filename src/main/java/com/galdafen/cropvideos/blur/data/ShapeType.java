/*
 * Mask shapes; BAND is drawn as a path, the rest as drawables, and parcels store them by ordinal.
 */
package com.galdafen.cropvideos.blur.data;

public enum ShapeType {
    SQUARE,
    CIRCLE,
    BAND,
    STAR,
    HEXAGON,
    OCTAGON,
    MICKY,
    LIKE,
    CLOUD,
    BIRD,
    APPLE,
    BUTTERFLY,
    BALLOON
}
