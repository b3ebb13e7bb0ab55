/*
 * Plain holder for a bitmap's pixel dimensions, MIME type and size.
 */
package app.bitmap

data class BitmapInfo(
    val width: Int,
    val height: Int,
    val mimeType: String,
    val size: Long
)
