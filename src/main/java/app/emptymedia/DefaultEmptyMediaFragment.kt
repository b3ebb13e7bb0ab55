/*
 * Fills the empty-media fragment's message view with the no-media string and colours it with the
 * theme's onSurfaceColor, after the base class has handled the binding.
 */
package app.emptymedia

import android.os.Bundle
import app.binding2.TextFrameBinding
import com.galdafen.cropvideos.R

/** "No media found", in the theme's text colour. */
class DefaultEmptyMediaFragment : EmptyMediaFragment() {
    override fun onViewBindingCreated(viewBinding: TextFrameBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)
        viewBinding.messageText.setText(R.string.no_media_found)
        viewBinding.messageText.setTextColor(theme.onSurfaceColor)
    }
}
