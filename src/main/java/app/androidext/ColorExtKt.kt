/*
 * Extension functions on packed ARGB color ints, doing channel math with shifts and masks or
 * through ColorUtils, plus two ways to wrap colors in a ColorStateList. withAlphaFraction goes
 * through withAlpha, so a fraction and an integer alpha are applied the same way.
 */
package app.androidext

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.core.graphics.ColorUtils
import com.galdafen.droid.common.utils.color.ColorStateListCompat

/**
 * Composites this color over [background] using this color's alpha.
 * Without a background the alpha is simply dropped.
 */
@ColorInt
fun @receiver:ColorInt Int.blendWithBackground(@ColorInt background: Int?): Int {
    // The result is always fully opaque because Color.rgb sets alpha to 0xFF, e.g. 0x80FF0000 with
    // no background gives 0xFFFF0000.
    if (background == null) return Color.rgb(this.shr(16) and 0xFF, this.shr(8) and 0xFF, this and 0xFF)
    val alpha = (this.shr(24) and 0xFF) / 255f
    // Each channel is fg*a + bg*(1-a), truncated by toInt, and the background's own alpha is
    // ignored; e.g. red 255 at alpha 0x80 over red 0 gives 128.
    val red = (this.shr(16) and 0xFF) * alpha + (background.shr(16) and 0xFF) * (1 - alpha)
    val green = (this.shr(8) and 0xFF) * alpha + (background.shr(8) and 0xFF) * (1 - alpha)
    val blue = (this and 0xFF) * alpha + (background and 0xFF) * (1 - alpha)
    @ColorInt val value = Color.rgb(red.toInt(), green.toInt(), blue.toInt())
    return value
}

fun @receiver:ColorInt Int.isDarkColor(): Boolean {
    // Mid-grey 0x808080 has a luminance of about 0.22, so it counts as dark.
    return ColorUtils.calculateLuminance(this) < 0.5
}

@ColorInt
fun @receiver:ColorInt Int.withAlpha(@IntRange(from = 0, to = 0xff) alpha: Int): Int {
    return ColorUtils.setAlphaComponent(this, alpha)
}

/** Maps [alphaFraction] from 0..1 onto the 0..255 alpha range. */
@ColorInt
fun @receiver:ColorInt Int.withAlphaFraction(@FloatRange(from = 0.0, to = 1.0) alphaFraction: Float): Int {
    // Truncates, so 0.5f gives 127 and 1.0f gives 255.
    return withAlpha((alphaFraction * 0xff).toInt())
}

/**
 * Inlined, so the lambda configures a fresh builder whose result is then turned into a platform
 * ColorStateList.
 */
inline fun buildColorStateList(action: ColorStateListCompat.ColorStateListBuilder.() -> Unit): ColorStateList {
    return ColorStateListCompat.ColorStateListBuilder()
        .apply(action)
        .build()
        .toColorStateList()
}

fun Int.solidColorStateList(): ColorStateList {
    // One color for every state.
    return ColorStateList.valueOf(this)
}

/** The grey a media item shows until its image is there. */
@ColorInt
fun placeholderColor(): Int = Color.rgb(0xDD, 0xDD, 0xDD)
