/*
 * Builds a parcelable test collection whose id is a name-based UUID of title and position. Its
 * thumbnail is drawn in memory as the position number centred on the accent colour. The thumbnail
 * cache key combines the requested size, accent colour and position, so a change in any of these
 * gives a different key. Only the three constructor values are parcelled, and the creator rebuilds
 * the collection through the constructor.
 */
package com.galdafen.droid.picker.provider.vendor.test.data.collection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import androidx.annotation.Keep
import caching.CacheKeyed
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import ids.IdGenerator
import strings.Joiner
import util.className
import util.toNameUuid
import java.util.UUID
import kotlin.math.min

@Keep
data class TestCollection(
    override val numberOfMediaFiles: Int,
    val position: Int,
    override val title: String
) : MediaCollection(
    "${title}_$position".toNameUuid(),
    IdGenerator.next(),
    title,
    numberOfMediaFiles
), CacheKeyed {

    /**
     * Derived lazily from id, position and title, so it is computed once per instance on first
     * access.
     */
    override val cacheKey: UUID by lazy {
        "${this.id}:${this.position}:${this.title}".toNameUuid()
    }

    override suspend fun getThumbnailBitmap(context: Context, size: Size?): Bitmap {
        // A null size falls back to 512x512. The text size is a quarter of the smaller side, so
        // 512x256 gives 64px text.
        val width = size?.width ?: 512
        val height = size?.height ?: 512

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = min(width, height) / 4f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            color = Color.WHITE
        }

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@TestCollection.accentColor
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val xPos = width / 2f
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below the centre far enough to centre the glyphs; ascent -50 and descent 14
        // move it 18px down.
        val yPos = (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2)

        canvas.drawText(position.toString(), xPos, yPos, textPaint)

        return bitmap
    }

    override fun getThumbnailCacheKey(size: Size): String {
        return Joiner(":", "", "", -1, "...").apply {
            // className resolves against the joiner, the innermost receiver
            add(className)
            add(size.width)
            add(size.height)
            add(accentColor)
            add(position)
        }.toString()
    }

    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        // The bitmap is drawn on demand by getThumbnailBitmap, so it is reported as an in-memory
        // source.
        return MediaThumbnail.SourceType.MEMORY
    }

    override fun describeContents(): Int = 0

    /**
     * This order must match CollectionParcelCreator, which reads two Ints and then the title.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(numberOfMediaFiles)
        dest.writeInt(position)
        dest.writeString(title)
    }

    class CollectionParcelCreator : Parcelable.Creator<TestCollection> {
        override fun createFromParcel(parcel: Parcel) = TestCollection(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<TestCollection?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TestCollection> = CollectionParcelCreator()
    }
}
