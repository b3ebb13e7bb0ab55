/*
 * A Glide bitmap transformation that draws a CheckerBoardDrawable behind the source image, so
 * transparent pixels show the board. transform builds a new ARGB_8888 bitmap the size of the
 * source, paints the drawable over its full bounds and then the source on top. The constant key
 * written into the digest makes every instance share cache entries.
 */
package app.picker.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.picker.drawable.CheckerBoardDrawable
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CheckerBoardTransformation : BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(CACHE_KEY.toByteArray())
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Sized from the source rather than outWidth/outHeight, and allocated directly rather than
        // taken from pool.
        val bitmap =
            Bitmap.createBitmap(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap).apply {
            CheckerBoardDrawable.Builder().build().apply {
                setBounds(0, 0, toTransform.width, toTransform.height)
            }.draw(this)

            // Drawn after the board so the board shows through wherever the source is transparent.
            drawBitmap(toTransform, 0.0f, 0.0f, paint)
        }

        return bitmap
    }

    companion object {
        private const val CACHE_KEY = "picker.CheckerBoardGlideTransformation"
    }
}
