/*
 * Carries a media file together with the on-screen geometry of the item it came from and of the
 * preview view, packed as a Parcelable. PreviewInfo.create measures the view through
 * Position.create. Parcelling writes the Position fields inline, followed by the media file, and
 * reading mirrors that order.
 */
package com.galdafen.droid.picker.ui.fragment.utils.preview

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.media.MediaFile
import views.getViewRect

@Keep
internal data class PreviewInfo(
    val position: Position,
    val mediaFile: MediaFile
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Position is written inline rather than through writeParcelable, so it must be read back
        // with Position.CREATOR directly, as createFromParcel does.
        position.writeToParcel(dest, flags)
        dest.writeParcelable(mediaFile, flags)
    }


    @Keep
    internal data class Position(
        val itemRect: Rect?,
        val itemCenterX: Float,
        val itemCenterY: Float,

        val previewViewRect: Rect,
        val previewViewCenterX: Float,
        val previewViewCenterY: Float
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(itemRect, flags)
            dest.writeFloat(itemCenterX)
            dest.writeFloat(itemCenterY)
            dest.writeParcelable(previewViewRect, flags)
            dest.writeFloat(previewViewCenterX)
            dest.writeFloat(previewViewCenterY)
        }

        companion object {
            fun create(view: View, rect: Rect?): Position {

                // Centre of the preview view in its own coordinates, also used as the fallback
                // item centre.
                val previewViewCenterX = view.width / 2f
                val previewViewCenterY = view.height / 2f

                val previewViewRect = view.getViewRect()

                // Moves the item centre into the preview view's coordinates by subtracting the
                // view rect's origin. For example, a view rect with left 100 and top 200 and an
                // item rect (150, 250, 250, 350) give centre (100, 100). With no rect, the view's
                // centre is used, such as (200, 300) for a 400 by 600 view.
                val itemCenterX = rect?.let {
                    rect.centerX().toFloat() - previewViewRect.left
                } ?: previewViewCenterX

                val itemCenterY = rect?.let {
                    rect.centerY().toFloat() - previewViewRect.top
                } ?: previewViewCenterY

                return Position(
                    itemRect = rect,
                    itemCenterX = itemCenterX,
                    itemCenterY = itemCenterY,

                    previewViewRect = previewViewRect,
                    previewViewCenterX = previewViewCenterX,
                    previewViewCenterY = previewViewCenterY
                )
            }


            @JvmField
            val CREATOR: Parcelable.Creator<Position> = object : Parcelable.Creator<Position> {
                override fun createFromParcel(source: Parcel): Position {
                    // itemRect may be null and is read without a check, while previewViewRect is
                    // required and read with !!; the read order matches writeToParcel.
                    return Position(
                        itemRect = source.readParcelable(Position::class.java.classLoader),
                        itemCenterX = source.readFloat(),
                        itemCenterY = source.readFloat(),
                        previewViewRect = source.readParcelable(Position::class.java.classLoader)!!,
                        previewViewCenterX = source.readFloat(),
                        previewViewCenterY = source.readFloat()
                    )
                }

                override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        fun create(view: View, mediaFile: MediaFile, rect: Rect?): PreviewInfo {
            return PreviewInfo(
                position = Position.create(view, rect),
                mediaFile = mediaFile
            )
        }


        @JvmField
        val CREATOR: Parcelable.Creator<PreviewInfo> = object : Parcelable.Creator<PreviewInfo> {
            override fun createFromParcel(source: Parcel): PreviewInfo {
                return PreviewInfo(
                    position = Position.CREATOR.createFromParcel(source),
                    mediaFile = source.readParcelable(PreviewInfo::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<PreviewInfo?> = arrayOfNulls(size)
        }
    }
}
