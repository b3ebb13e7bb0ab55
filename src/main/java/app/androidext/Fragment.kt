/*
 * Fragment helpers that edit the arguments bundle in place, tie back-press handling to the view
 * lifecycle, use requireContext for the downloader and toasts, and remove fragments by tag.
 */
package app.androidext

import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.download.FileDownloader

fun Fragment.withArguments(
    clearPrevious: Boolean = false,
    action: Bundle.() -> Unit
): Fragment {
    return apply {
        // Existing arguments are reused, so new entries merge with the old ones unless
        // clearPrevious empties the bundle first.
        val bundle = (arguments ?: Bundle()).apply {
            if (clearPrevious) clear()
            action()
        }
        arguments = bundle
    }
}

fun Fragment.addBackPressedCallback(action: (Fragment) -> Boolean) {
    // Nothing is registered when the fragment has no activity; viewLifecycleOwner throws if the
    // fragment's view does not exist.
    activity?.onBackPressedDispatcher?.addCallbackCompat(
        viewLifecycleOwner
    ) {
        action(this)
    }
}

val Fragment.settings: FileDownloader
    get() = FileDownloader.getInstance(requireContext())

val Fragment.isNetworkAvailable: Boolean
    get() = requireContext().isNetworkAvailable

fun Fragment.showToast(@StringRes resId: Int, action: Toast.() -> Unit = {}) =
    requireContext().showToastCompat(resId, action)

fun FragmentManager.removeFragmentByTag(tag: String): Boolean {
    val fragment = findFragmentByTag(tag) ?: return false
    // Returns true once the removal is committed; commit schedules the transaction rather than
    // running it immediately.
    return beginTransaction().run {
        remove(fragment)
        commit()
        true
    }
}
