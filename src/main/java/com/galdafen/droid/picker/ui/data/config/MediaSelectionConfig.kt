/*
 * Holds the display settings for a media picker item grid: margin, corner radius, video frame
 * percent, and flags for duration, type icon and title, plus an optional extras bundle. Instances
 * are made through the nested Builder, and buildUpon copies one back into a builder for edits. The
 * object crosses process boundaries as a Parcelable. writeToParcel and ConfigCreator must read and
 * write fields in exactly the same order.
 */
package com.galdafen.droid.picker.ui.data.config

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import androidx.annotation.Keep
import com.galdafen.droid.common.widget.utils.corner.data.CornerRadius

@Keep
data class MediaSelectionConfig(
    val extras: Bundle?,
    val itemMargin: Int?,
    val cornerRadius: CornerRadius,
    val videoFramePercent: Float,
    val showDuration: Boolean,
    val showTypeIcon: Boolean,
    val showTitle: Boolean
) : Parcelable {
    /**
     * Defaults for a fresh builder: title and type icon shown, duration hidden, frame percent 0.3,
     * and margin and corner radius unset.
     */
    class Builder () {
        private val extras = Bundle()
        private var itemMargin: Int? = null
        private var cornerRadius: CornerRadius? = null
        private var showTitle: Boolean = true
        private var videoFramePercent: Float = 0.3f
        private var showDuration: Boolean = false
        private var showTypeIcon : Boolean = true

        /**
         * Extras are copied entry by entry into the builder's own Bundle, so later putAll or put
         * calls on the builder don't add keys to the source config's bundle.
         */
        constructor(config: MediaSelectionConfig) : this() {
            config.extras?.let { extras.putAll(it) }
            this.itemMargin = config.itemMargin
            this.cornerRadius = config.cornerRadius
            this.showTitle = config.showTitle
            this.videoFramePercent = config.videoFramePercent
            this.showDuration = config.showDuration
            this.showTypeIcon = config.showTypeIcon
        }

        /**
         * An empty extras bundle becomes null, and an unset corner radius falls back to a 10
         * percent radius.
         */
        fun build(): MediaSelectionConfig = MediaSelectionConfig(
            extras = extras.takeIf { !it.isEmpty() },
            itemMargin = itemMargin,
            cornerRadius = cornerRadius ?: CornerRadius.CornerRadiusBuilder()
                .setPercent(0.1f)
                .build(),
            showDuration = showDuration,
            videoFramePercent = videoFramePercent,
            showTypeIcon = showTypeIcon,
            showTitle = showTitle
        )

    }

    companion object {
        private object DefaultConfigFactory: () -> MediaSelectionConfig {
            override fun invoke(): MediaSelectionConfig = Builder().build()
        }

        /**
         * Built on first access from an untouched Builder, then the same instance is returned on
         * every later call.
         */
        private val DEFAULT: MediaSelectionConfig by lazy(DefaultConfigFactory)

        fun getDefault(): MediaSelectionConfig = DEFAULT

        @JvmField
        val CREATOR: Parcelable.Creator<MediaSelectionConfig> = ConfigCreator()
    }

    fun buildUpon() : Builder = Builder(this)

    /**
     * A null, zero or negative margin falls back to 6dp in pixels, truncated toward zero; at
     * density 1.5 that gives 9.
     */
    fun getItemMarginCompat(context: Context): Int {
        return itemMargin?.takeIf { it > 0 }
            ?: TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                6f,
                context.resources.displayMetrics
            ).toInt()
    }

    override fun describeContents(): Int = 0

    /**
     * Field order here is the wire format that createFromParcel reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(extras)
        // Presence flag, followed by the value when set
        itemMargin?.let {
            // A margin of 12 writes 1 then 12, while null writes only a single 0.
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dest.writeParcelable(cornerRadius, flags)
        dest.writeFloat(videoFramePercent)
        dest.writeInt(showDuration.let { if (it) 1 else 0})
        dest.writeInt(showTypeIcon.let { if (it) 1 else 0})
        dest.writeInt(showTitle.let { if (it) 1 else 0})
    }

    class ConfigCreator : Parcelable.Creator<MediaSelectionConfig> {
        override fun createFromParcel(source: Parcel): MediaSelectionConfig {
            return MediaSelectionConfig(
                extras = source.readBundle(MediaSelectionConfig::class.java.classLoader),
                itemMargin = source.readInt().takeIf { it != 0 }?.let { source.readInt() },
                cornerRadius = source.readParcelable<CornerRadius>(MediaSelectionConfig::class.java.classLoader)!!,
                videoFramePercent = source.readFloat(),
                showDuration = source.readInt() != 0,
                showTypeIcon = source.readInt() != 0,
                showTitle = source.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<MediaSelectionConfig?> = arrayOfNulls(size)
    }
}
