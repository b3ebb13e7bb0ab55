/*
 * Base fragment for collection views that borrow their adapter, config, theme and an Int LiveData
 * from the nearest enclosing MediaCollectionDropdownFragment. onCreate finds and stores that host,
 * and onDestroy clears it. Subclasses supply attachAdapter and detachAdapter, which the base calls
 * when the binding is created and when it is torn down. Each require accessor throws through
 * logThrowableError when the host or its value is missing, so it only works while a host is
 * stored.
 */
package picker.collection

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.viewbinding.ViewBinding
import app.log.logThrowableError
import app.ui.BindingFragment
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.data.config.MediaCollectionConfig
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import picker.ui.dropdown.MediaCollectionDropdownFragment

private const val LOG_TAG = "acme_file_picker"

internal abstract class BaseCollectionFragment<C : MediaCollection, VB : ViewBinding> : BindingFragment<VB>() {
	/**
	 * The nearest [MediaCollectionDropdownFragment] among the parent fragments, looked up in [onCreate].
	 */
	private var host: MediaCollectionDropdownFragment? = null

	/**
	 * Returns the host's [MediaCollectionListAdapter], or logs and throws an error if there is none.
	 */
	private fun requireAdapter(): MediaCollectionListAdapter {
		val adapter = this.host?.adapter
		if (adapter != null) {
			return adapter
		}
		// logThrowableError never returns normally, which is why no return follows it here.
		logThrowableError(IllegalStateException("No collection list adapter found!"), loggerName = LOG_TAG)
	}

	override fun onDestroyBinding(viewBinding: VB) {
		super.onDestroyBinding(viewBinding)
		// The adapter is passed to the subclass after the parent teardown has run, so the host
		// must still be stored at this point.
		detachAdapter(requireAdapter(), viewBinding)
	}

	override fun onBindingCreated(viewBinding: VB, savedInstanceState: Bundle?) {
		super.onBindingCreated(viewBinding, savedInstanceState)
		attachAdapter(requireAdapter(), viewBinding)
	}

	protected abstract fun attachAdapter(adapter: MediaCollectionListAdapter, viewBinding: VB)

	protected abstract fun detachAdapter(adapter: MediaCollectionListAdapter, viewBinding: VB)

	protected fun requireConfig(): MediaCollectionConfig {
		return host?.collectionConfig
			?: logThrowableError(IllegalStateException("No collection config found!"), loggerName = LOG_TAG)
	}

	/**
	 * Returns the host's [LiveData] of an [Int] value, or logs and throws an error if there is none.
	 */
	protected fun requireDropdownData(): LiveData<Int> {
		return host?.selectionLiveData
			   ?: logThrowableError(IllegalStateException("No collection dropdown fragment found!"), loggerName = LOG_TAG)
	}

	protected fun requireTheme(): MediaTheme {
		return host?.mediaTheme
				?: logThrowableError(IllegalStateException("No media theme found!"), loggerName = LOG_TAG)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The walk starts at the direct parent, so this fragment is never taken as its own host.
		var parent = parentFragment

		while (parent != null) {
			if (parent is MediaCollectionDropdownFragment) {
				break
			} else {
				parent = parent.parentFragment
			}
		}

		// The loop stops on a match or on null, so this cast cannot fail. With no matching
		// ancestor, host stays null and every require call throws.
		host = parent as MediaCollectionDropdownFragment?
	}

	override fun onDestroy() {
		super.onDestroy()
		host = null
	}

}
