/*
 * Ties an animated image target to a single ImageView that its drawable is read from and written
 * to. Two targets are equal, with matching hash codes, when they wrap the same view.
 */
package target

import android.graphics.drawable.Drawable
import android.widget.ImageView

open class ImageViewTarget(private val imageView: ImageView) : AnimatedImageTarget() {
   override fun getView(): ImageView = imageView
   override fun getDrawable(): Drawable? = view.drawable

   override fun equals(any: Any?): Boolean {
      return when {
         this === any -> true
         any !is ImageViewTarget -> false
         else -> view == any.view
      }
   }

   override fun hashCode(): Int = view.hashCode()

   override fun setDrawable(drawable: Drawable?) {
      view.setImageDrawable(drawable)
   }
}
