/*
 * Search panel whose text field submits every edit live to the parent collection through
 * submitQuery. bindView colours the views from the collection's MediaTheme and wires the
 * back-press, end-icon, IME, touch and submit handlers. It also observes two LiveData streams: the
 * search-active flag drives the motion transition and the input visibility, and the collection
 * state cancels the search or hides the input when it becomes Visible. Across pause and resume,
 * the cursor position is kept in savedStateHandle and restored after the text is reloaded from the
 * collection's current query.
 */
package app.search

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.doOnPreDraw
import app.androidext.addBackPressedCallback
import app.androidext.blendWithBackground
import app.androidext.isDarkColor
import app.androidext.isSdkAtLeast
import app.androidext.solidColorStateList
import app.androidext.withAlphaFraction
import app.binding2.InputFormBinding
import app.keyboard.setVisible
import app.livedata.observeWith
import app.text.SimpleTextWatcher
import bcl.util.nullIfBlank
import bcl.util.stringOrDefault
import com.galdafen.droid.picker.ui.fragment.collection.data.CollectionState
import com.google.android.material.button.MaterialButton

internal open class SimpleSearchMediaFragment :
    BaseMediaSearchFragment<InputFormBinding>(),
    SimpleTextWatcher {

    /**
     * Recomputed on each read. A dark surface gets 0.9 alpha with a white overlay, and a light
     * surface gets 0.95 alpha with a black overlay; both are then merged by blendWithBackground.
     */
    private val panelBackgroundColor: Int
        get() {
            val isDark = isDarkColor(getMediaTheme().surfaceColor)

            val preBlendOverlay = when (isDark) {
                true -> Color.WHITE
                else -> Color.BLACK
            }
            val panelAlpha = when (isDark) {
                true -> 0.9f
                else -> 0.95f
            }
            return blendWithBackground(
                bgWithAlphaVal = getMediaTheme().surfaceColor.withAlphaFraction(
                    panelAlpha
                ),
                preBlendOverlay = preBlendOverlay
            )
        }

    /**
     * Called from the base closeIfOpen only while search is active.
     */
    override fun clearInput() {
        binding.inputText.setVisible(isVisible = false)
    }

    override fun unbindView(viewBinding: InputFormBinding) {
        super.unbindView(viewBinding)
        // Pairs with the addTextChangedListener call in bindView, so this fragment stops receiving
        // edits from a binding that is being released.
        viewBinding.inputText.removeTextChangedListener(this)
    }

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): InputFormBinding {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        return InputFormBinding.inflate(inflater, container, false)
    }

    override fun bindView(
        viewBinding: InputFormBinding,
        savedInstanceState: Bundle?
    ) {
        super.bindView(viewBinding, savedInstanceState)

        viewBinding.root.setBackgroundColor(getMediaTheme().surfaceColor)
        // The start and end icons share a 0.54 alpha of the on-surface colour; the hint uses 0.32,
        // and the text and button use 0.87.
        viewBinding.inputLayout.setStartIconTintList(
            solidColorStateList(getMediaTheme().onSurfaceColor.withAlphaFraction(0.54f))
        )
        viewBinding.inputLayout.setEndIconTintList(
            solidColorStateList(getMediaTheme().onSurfaceColor.withAlphaFraction(0.54f))
        )
        viewBinding.inputLayout.setBackgroundColor(panelBackgroundColor)
        viewBinding.inputLayout.setBoxBackgroundColor(panelBackgroundColor)
        viewBinding.inputText.setHintTextColor(
            getMediaTheme().onSurfaceColor.withAlphaFraction(0.32f)
        )

        viewBinding.inputText.setTextColor(
            getMediaTheme().onSurfaceColor.withAlphaFraction(0.87f)
        )
        viewBinding.submitButton.setTextColor(
            getMediaTheme().onSurfaceColor.withAlphaFraction(0.87f)
        )

        // setCursorColor is applied only on API 29 (Q) and above.
        if (isSdkAtLeast(Build.VERSION_CODES.Q)) {
            viewBinding.inputLayout.setCursorColor(
                solidColorStateList(getMediaTheme().onSurfaceColor)
            )
        }

        // The shared handler consumes back only while search is open, and then clears the query.
        addBackPressedCallback(handler = BackPressHandler.instance)
        // ClearTextCallback empties the field once setVisible invokes it.
        viewBinding.inputLayout.setEndIconOnClickListener { _ ->
            viewBinding.inputText.setVisible(
                callback = ClearTextCallback(viewBinding = viewBinding)
            )
        }

        viewBinding.inputText.addTextChangedListener(this)
        // Only the IME search action is handled; returning false for other actions leaves them to
        // the default handling.
        viewBinding.inputText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            viewBinding.inputText.setVisible(isVisible = false)
            return@setOnEditorActionListener true
        }
        // Returns false so the EditText still receives the touch for focus and cursor placement.
        viewBinding.inputText.setOnTouchListener { _, _ ->
            dismissSearch()
            false
        }
        getCollectionState().observe(viewLifecycleOwner) { isOpen ->
            if (isOpen) {
                viewBinding.motionContainer.transitionToEnd()
            } else {
                viewBinding.motionContainer.transitionToStart()
            }
            // Nulling the text fires onTextChanged, which submits an empty query through
            // submitQuery.
            if (!isOpen) {
                viewBinding.inputText.text = null
            }
            viewBinding.inputText.setVisible(isVisible = isOpen)
        }

        val collectionId = requireCollection().fragmentId
        // Listens to the state of this collection's own fragmentId and ignores every state except
        // Visible.
        requireCollection().getCollectionStateFor(collectionId).observeWith(viewLifecycleOwner) { state ->
            if (state !is CollectionState.Visible) return@observeWith
            val queryText = viewBinding.inputText.text?.toString()?.trim()
            // A trimmed empty field cancels the search. A null text makes this check false, so the
            // input is hidden instead.
            if (queryText?.isEmpty() == true) {
                clearQuery()
                return@observeWith
            }
            viewBinding.inputText.setVisible(isVisible = false)
        }

        viewBinding.submitButton.setOnClickListener { view ->
            view as MaterialButton
            clearQuery()
        }
    }


    //region Saved selection state

    private fun getSavedSelectionEnd(): Int {
        // Returns -1 when nothing was saved; onResume clamps it into the text range, so -1 becomes
        // 0.
        return savedStateHandle.get(KEY_EDIT_TEXT_SELECTION_END) ?: -1
    }

    private fun saveSelectionEnd(value: Int) {
        savedStateHandle[KEY_EDIT_TEXT_SELECTION_END] = value
    }

    //endregion

    override fun onPause() {
        super.onPause()
        // Saved before the fragment pauses so that onResume can put the cursor back.
        saveSelectionEnd(value = binding.inputText.selectionEnd)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the text from the collection. The resulting onTextChanged goes through
        // submitQuery, which does nothing when the trimmed text equals the current query.
        binding.inputText.setText(getCurrentQuery().nullIfBlank())
        // Waits for pre-draw so the selection is set after the new text is laid out. For example,
        // a saved end of 12 with a text length of 5 becomes 5.
        binding.inputText.doOnPreDraw {
            val start = getSavedSelectionEnd().coerceIn(0, binding.inputText.length())
            binding.inputText.setSelection(start)
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Whitespace-only or null text becomes an empty string before it is submitted.
        val query = (s?.nullIfBlank()).stringOrDefault("")
        this@SimpleSearchMediaFragment.submitQuery(
            query = query,
            extras = null
        )
    }

    /**
     * Stateless singleton used as the back-press function; it returns true only when it consumed
     * the press.
     */
    private class BackPressHandler private constructor() : (SimpleSearchMediaFragment) -> Boolean {

        fun handleBackPress(fragment: SimpleSearchMediaFragment): Boolean {
            if (!fragment.isSearchOpen()) return false
            fragment.clearQuery()
            return true
        }

        override fun invoke(p1: SimpleSearchMediaFragment): Boolean {
            return handleBackPress(p1)
        }

        companion object {
            val instance: BackPressHandler = BackPressHandler()
        }
    }

    /**
     * Ignores the flag it receives and always empties the field, which in turn submits an empty
     * query through onTextChanged.
     */
    private class ClearTextCallback(private val viewBinding: InputFormBinding) :
        (Boolean) -> Unit {

        override fun invoke(tookAction: Boolean) {
            viewBinding.inputText.setText(null)
        }
    }

    companion object {
        /**
         * savedStateHandle key for the cursor's selection end.
         */
        const val KEY_EDIT_TEXT_SELECTION_END =
            "simple_search_media_fragment_saved_key_edit_text_selection_end"
    }
}
