/*
 * A shared factory whose every call returns a new, empty map from Uri to nullable Uri.
 */
package com.galdafen.droid.picker.ui.fragment

import android.net.Uri

internal object HashMapFactory : () -> HashMap<Uri, Uri?> {
    override fun invoke(): HashMap<Uri, Uri?> = HashMap()
}
