/*
 * Holds four color ints for a picker UI theme as a parcelable value, built through a nested
 * Builder that fills any unset color with a fixed fallback. The companion exposes a lazily built
 * default theme and opacity constants. buildUpon copies an existing theme into a Builder so chosen
 * colors can be replaced and a new theme built.
 */
package com.galdafen.droid.picker.ui.data.theme

import android.graphics.Color
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import androidx.core.graphics.toColorInt
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class MediaTheme(
    @param:ColorInt val primaryColor: Int,
    @param:ColorInt val onPrimaryColor: Int,
    @param:ColorInt val surfaceColor: Int,
    @param:ColorInt val onSurfaceColor: Int
) : Parcelable {
    companion object {
        /**
         * Built once, on the first read of default; a fresh Builder has all fields null, so this
         * theme holds only the fallback colors.
         */
        private val DEFAULT: MediaTheme by lazy { Builder().build() }

        val default: MediaTheme
            get() = DEFAULT

        const val OPACITY_FULL = 1f
        const val OPACITY_HIGH = 0.87f
        const val OPACITY_MEDIUM = 0.54f
        const val OPACITY_LOW = 0.32f
        const val OPACITY_DISABLED = 0.38f
        const val OPACITY_DISABLED_LOW = 0.12f
    }

    /**
     * The returned Builder starts with this theme's four colors; changing it leaves this instance
     * unchanged.
     */
    fun buildUpon(): Builder = Builder(this)

    class Builder() {
        private var primaryColor: Int? = null
        private var onPrimaryColor: Int? = null
        private var surfaceColor: Int? = null
        private var onSurfaceColor: Int? = null

        constructor(theme: MediaTheme) : this() {
            primaryColor = theme.primaryColor
            onPrimaryColor = theme.onPrimaryColor
            surfaceColor = theme.surfaceColor
            onSurfaceColor = theme.onSurfaceColor
        }

        fun setPrimaryColor(@ColorInt value: Int) = apply { primaryColor = value}
        fun setOnPrimaryColor(@ColorInt value: Int) = apply { onPrimaryColor = value }
        fun setSurfaceColor(@ColorInt value: Int) = apply { surfaceColor = value }
        fun setOnSurfaceColor(@ColorInt value: Int) = apply { onSurfaceColor = value }

        // Each null field falls back separately: primary becomes red, on-primary and surface
        // become white, and on-surface is parsed from a hex string on every build.
        fun build(): MediaTheme {
            return MediaTheme(
                primaryColor = primaryColor ?: Color.RED,
                onPrimaryColor = onPrimaryColor ?: Color.WHITE,
                surfaceColor = surfaceColor ?: Color.WHITE,
                onSurfaceColor = onSurfaceColor?: "#DE000000".toColorInt()
            )
        }
    }
}
