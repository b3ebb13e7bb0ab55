package app.insets

import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData

/**
 * An activity that publishes its window insets to its fragments.
 */
interface InsetsComponent {
    val windowInsetsLiveData: LiveData<WindowInsetsCompat>
    val insetsLiveData: LiveData<Insets>
    val insetsHeightLiveData: LiveData<Int>
}
