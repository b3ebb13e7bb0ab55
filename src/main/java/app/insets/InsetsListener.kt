/*
 * Implementers expose three inset LiveData streams, a nullable parent fragment and a session id;
 * every callback has an empty default, so an implementer overrides only the events it handles.
 */
package app.insets

import android.view.animation.Animation
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import app.state.SavedStateProvider
import app.ui.BaseBindingFragment
import java.util.UUID

/**
 * A fragment that follows the window insets of its activity and the animations it is shown with.
 */
interface InsetsListener : SavedStateProvider {
    val windowInsetsLiveData: LiveData<WindowInsetsCompat>
    val insetsLiveData: LiveData<Insets>
    val insetsHeightLiveData: LiveData<Int>
    /**
     * Null when the fragment has no such parent.
     */
    val parentInsetsFragment: BaseBindingFragment<*>?
    val sessionId: UUID

    fun onWindowInsetsChanged(compat: WindowInsetsCompat) {}
    fun onInsetsChanged(insets: Insets) {}
    fun onInsetsHeightChanged(insetsHeight: Int) {}
    fun onAnimationStarted(enter: Boolean, animation: Animation) {}
    fun onAnimationFinished(enter: Boolean, animation: Animation) {}
    fun onAnimationRepeated(enter: Boolean, animation: Animation) {}
}
