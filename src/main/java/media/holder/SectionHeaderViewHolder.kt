/*
 * Section header holder that inflates TextFrameBinding and writes the section name into
 * messageText.
 */
package media.holder

import android.view.ViewGroup
import app.binding2.TextFrameBinding
import app.androidext.layoutInflater
import com.galdafen.droid.picker.ui.data.media.UiMediaFile

class SectionHeaderViewHolder(
    viewBinding: TextFrameBinding
) : SectionViewHolder(viewBinding) {

    companion object{
        fun create(parent: ViewGroup)
                = SectionHeaderViewHolder(viewBinding = TextFrameBinding.inflate(parent.layoutInflater, parent, false))
    }

    /**
     * Blank or empty names show "-", because ifBlank turns them into null for the elvis operator.
     */
    override fun onBindSection(section: UiMediaFile.Section) {
        (binding as TextFrameBinding).messageText.text = section.name.ifBlank { null } ?: "-"
    }
}
