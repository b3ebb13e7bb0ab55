package app.emptymedia

import android.view.LayoutInflater
import android.view.ViewGroup
import app.binding2.TextFrameBinding
import app.ui.BaseBindingFragment

/**
 * Shown in a list's empty-media container when the list has nothing to show.
 */
abstract class EmptyMediaFragment : BaseBindingFragment<TextFrameBinding>() {
    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): TextFrameBinding =
        TextFrameBinding.inflate(inflater, container, false)
}
