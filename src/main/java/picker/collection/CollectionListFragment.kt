/*
 * Shows media collections as a vertical RecyclerView inside the dropdown fragment. The base class
 * sets the host adapter on the list and clears it on teardown. This class then styles the list
 * from the host theme and config and keeps its bottom padding in step with the host LiveData.
 */
package picker.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.animation.NonChangingItemAnimator
import app.binding2.RecyclerListBinding
import com.galdafen.droid.common.widget.recycler.decoration.ItemMarginDecoration
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import theming.applyTheme
import views.updatePadding

internal class CollectionListFragment<C : MediaCollection> : BaseCollectionFragment<C, RecyclerListBinding>() {
	override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): RecyclerListBinding {
		return RecyclerListBinding.inflate(inflater, container, false)
	}

	override fun attachAdapter(adapter: MediaCollectionListAdapter, viewBinding: RecyclerListBinding) {
		viewBinding.recyclerView.adapter = adapter
	}

	override fun detachAdapter(adapter: MediaCollectionListAdapter, viewBinding: RecyclerListBinding) {
		// The adapter argument is unused because clearing the list's adapter is enough to release
		// it.
		viewBinding.recyclerView.adapter = null
	}

	override fun onDestroyBinding(viewBinding: RecyclerListBinding) {
		super.onDestroyBinding(viewBinding)
		// A new LinearLayoutManager is created on every binding creation, so the old one is
		// dropped together with the view.
		viewBinding.recyclerView.layoutManager = null
	}

	override fun onBindingCreated(viewBinding: RecyclerListBinding, savedInstanceState: Bundle?) {
		super.onBindingCreated(viewBinding, savedInstanceState)
		// Each Int the host publishes becomes the list's bottom padding, so a value of 120 gives a
		// bottom padding of 120. Observation ends with the view lifecycle.
		requireDropdownData().observe(viewLifecycleOwner) {
			viewBinding.recyclerView.updatePadding(bottom = it)
		}

		viewBinding.root.setBackgroundColor(requireTheme().surfaceColor)
		viewBinding.recyclerView.applyTheme(requireTheme())
		viewBinding.recyclerView.layoutManager = LinearLayoutManager(context)
		viewBinding.recyclerView.setHasFixedSize(true)
		viewBinding.recyclerView.itemAnimator = NonChangingItemAnimator()
		val itemMarginCompat = requireConfig().layout.getItemMarginCompat(context)
		// A margin of zero or less adds no decoration at all.
		if (itemMarginCompat > 0) {
			viewBinding.recyclerView.addItemDecoration(ItemMarginDecoration(itemMarginCompat))
		}
	}
}
