/*
 * Shows the current media selection as a horizontal strip with a themed action button that submits
 * it. The base class supplies the binding, adapter, theme, selection config, loading state and
 * count, and calls these hooks. The binding is inflated and styled in onViewBindingCreated, and
 * the adapter is attached in onViewReady. Each change in item count relabels the button and, when
 * items were added, scrolls to the newest one.
 */
package com.galdafen.droid.picker.ui.fragment.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidext.buildColorStateList
import androidext.withAlphaFraction
import app.animation.NonChangingItemAnimator
import livedata.observeWith
import com.galdafen.droid.common.widget.recycler.decoration.ItemMarginDecoration
import adapter.MediaSelectionListAdapter
import app.binding2.DividedListBinding
import theme.applyTheme
import views.safeFlingWhenIdle
import resources.StringIds

internal open class SelectedMediaFragment :
    MediaSelectionFragment<DividedListBinding>() {

    /**
     * Open so subclasses can change the button label; called with the new size on every range
     * change and with the stored count on resume.
     */
    protected open fun formatSelectedCount(selectedMediaCount: Int): CharSequence =
        getString(StringIds.selectedCount, selectedMediaCount)

    override fun onAdapterReady(mediaSelectionListAdapter: MediaSelectionListAdapter) {
        binding.recyclerView.adapter = null
    }

    override fun onItemsRangeChanged(previousSize: Int, currentSize: Int) {
        super.onItemsRangeChanged(previousSize, currentSize)

        binding.actionButton.text = formatSelectedCount(currentSize)

        // on selection added
        if (currentSize > previousSize) {
            // scroll to the last selected item
            val index = (currentSize - 1).coerceAtLeast(0)
            // The newest item sits at currentSize - 1, so going from 2 to 3 items flings to index
            // 2; the coercion keeps the index at zero or above.
            binding.recyclerView.safeFlingWhenIdle(
                targetIndex = index,
                scrollSpeed = 50f
            )
        }
    }

    override fun createViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DividedListBinding {
        return DividedListBinding.inflate(inflater, container, false)
    }

    override fun onDestroyViewBinding(viewBinding: DividedListBinding) {
        super.onDestroyViewBinding(viewBinding)
        // Clears the layout manager that onViewBindingCreated installed, after the base teardown
        // has run.
        viewBinding.recyclerView.layoutManager = null
    }

    override fun onViewReady(
        viewBinding: DividedListBinding,
        mediaSelectionListAdapter: MediaSelectionListAdapter,
        savedInstanceState: Bundle?
    ) {
        viewBinding.recyclerView.adapter = mediaSelectionListAdapter
    }

    override fun onViewBindingCreated(viewBinding: DividedListBinding, savedInstanceState: Bundle?) {
        super.onViewBindingCreated(viewBinding, savedInstanceState)

        viewBinding.root.setBackgroundColor(mediaTheme.surfaceColor)

        viewBinding.apply {
            //apply theme attrs on items
            recyclerView.applyTheme(theme = mediaTheme)

            bottomDivider.setDividerColor(
                mediaTheme.onSurfaceColor.withAlphaFraction(0.12f)
            )

            topDivider.setDividerColor(
                mediaTheme.onSurfaceColor.withAlphaFraction(0.12f)
            )

            // The enabled entry comes first so an enabled button takes the primary colour; the
            // stateless entry gives the faint 12% onSurface tint otherwise, which shows while
            // loading disables the button.
            actionButton.backgroundTintList = buildColorStateList {
                addStates(
                    mediaTheme.primaryColor,
                    android.R.attr.state_enabled
                )

                addStates(
                    mediaTheme.onSurfaceColor.withAlphaFraction(0.12f)
                )
            }.also {
                actionButton.setOnClickListener {
                    submitSelection()
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(
                context, RecyclerView.HORIZONTAL, false
            )

            recyclerView.itemAnimator = NonChangingItemAnimator()

            // Spacing is added only for a positive margin; a zero or negative margin leaves the
            // list without a decoration.
            selectionConfig.getItemMarginCompat(context).takeIf {
                it > 0
            }?.let {
                recyclerView.addItemDecoration(
                    ItemMarginDecoration(marginStartPx = it)
                )
            }

            recyclerView.setHasFixedSize(true)

            loadingLiveData.observeWith(viewLifecycleOwner) { isLoading ->
                actionButton.isEnabled = !isLoading
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the label from the stored count on each resume, independent of range-change
        // callbacks.
        binding.actionButton.text = formatSelectedCount(selectionCount)
    }
}
