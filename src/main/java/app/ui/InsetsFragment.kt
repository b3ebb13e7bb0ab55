package app.ui

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import app.androidext.SavedStateHandleGetter
import app.insets.InsetsComponent
import app.insets.InsetsListener
import app.livedata.observeWith
import app.log.logThrowableError
import app.log.logWarning
import app.state.SavedStateDelegate
import app.util.newUuid
import app.viewmodel.SavedStateViewModel
import java.util.UUID

abstract class InsetsFragment : Fragment(), InsetsListener {

    private val viewModelLazy = viewModels<SavedStateViewModel>()

    private val sessionIdDelegate = SavedStateDelegate<InsetsFragment, UUID>(
        id = "fragment_saved_key_session_id",
        savedStateHandleGetter = SavedStateHandleGetter,
        initialValue = { newUuid() },
    )

    private val viewModel by viewModelLazy

    override val savedStateHandle: SavedStateHandle
        get() = viewModel.handle

    override fun onWindowInsetsChanged(compat: WindowInsetsCompat) {
        super.onWindowInsetsChanged(compat)
    }

    /**
     * When the activity is not an InsetsComponent, each read logs a warning and returns a new
     * empty MutableLiveData, so observers never receive a value.
     */
    final override val windowInsetsLiveData: LiveData<WindowInsetsCompat>
        get() = getAppCompatActivity()?.let { it as? InsetsComponent }?.windowInsetsLiveData
            ?: run {
                logWarning(
                    "No InsetsComponent found! Use com.galdafen.droid.common.app.activity.AppCompatActivity as parent activity.",
                    "bcl_user_interface"
                )
                MutableLiveData()
            }

    final override val insetsLiveData: LiveData<Insets>
        get() = getAppCompatActivity()?.let { it as? InsetsComponent }?.insetsLiveData ?: run {
            logWarning(
                "No InsetsComponent found! Use com.galdafen.droid.common.app.activity.AppCompatActivity as parent activity.",
                "bcl_user_interface"
            )
            MutableLiveData()
        }

    final override val insetsHeightLiveData: LiveData<Int>
        get() = getAppCompatActivity()?.let { it as? InsetsComponent }?.insetsHeightLiveData
            ?: run {
                logWarning(
                    "No InsetsComponent found! Use com.galdafen.droid.common.app.activity.AppCompatActivity as parent activity.",
                    "bcl_user_interface"
                )
                MutableLiveData()
            }

    override fun onInsetsHeightChanged(insetsHeight: Int) {
        super.onInsetsHeightChanged(insetsHeight)
    }

    override fun onInsetsChanged(insets: Insets) {
        super.onInsetsChanged(insets)
    }

    private var currentAnimation: Animation? = null

    /**
     * Never returns null: when detached, the IllegalStateException goes through logThrowableError
     * instead.
     */
    final override fun getContext(): Context =
        super.getContext() ?: logThrowableError(
            IllegalStateException("Fragment $this not attached to a context."),
            tag = "bcl_user_interface"
        )

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A nextAnim of 0 means no animation resource, so super's result is used and
        // currentAnimation is left unchanged.
        return if (nextAnim != 0) {
            val c = AnimationUtils.loadAnimation(context, nextAnim)
            this.currentAnimation = c
            // Callbacks receive c, the loaded animation, together with the enter flag passed to
            // onCreateAnimation.
            c.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    onAnimationStarted(enter, c)
                }

                override fun onAnimationEnd(animation: Animation) {
                    onAnimationFinished(enter, c)
                    // Cleared only after subclasses have been told the animation finished.
                    this@InsetsFragment.currentAnimation = null
                }

                override fun onAnimationRepeat(animation: Animation) {
                    onAnimationRepeated(enter, c)
                }
            })

            c
        } else  super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onAnimationFinished(enter: Boolean, animation: Animation) {
        super.onAnimationFinished(enter, animation)
    }
    override fun onAnimationRepeated(enter: Boolean, animation: Animation){
        super.onAnimationRepeated(enter, animation)
    }
    override fun onAnimationStarted(enter: Boolean, animation: Animation){
        super.onAnimationStarted(enter, animation)
    }
    final override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? =
        super.onCreateAnimator(transit, enter, nextAnim)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each getter is read once here, and observers follow the view lifecycle, so they are
        // dropped on onDestroyView and added again on the next onViewCreated.
        windowInsetsLiveData.observeWith(viewLifecycleOwner, onChanged = ::onWindowInsetsChanged)
        insetsLiveData.observeWith(viewLifecycleOwner, onChanged = ::onInsetsChanged)
        insetsHeightLiveData.observeWith(viewLifecycleOwner, onChanged = ::onInsetsHeightChanged)

    }

    open fun getAppCompatActivity() = activity as? AppCompatActivity

    /**
     * This reads activity directly, so an override of getAppCompatActivity does not change this
     * result.
     */
    val requireAppCompatActivity: AppCompatActivity
        get() = (activity as? AppCompatActivity) ?: logThrowableError(
            IllegalStateException("AppCompatActivity is not set. Check the implementation of Fragment.onCreate()"),
            tag = "bcl_user_interface"
        )

    /**
     * viewLifecycleOwner throws when there is no view, so read this only between onCreateView and
     * onDestroyView.
     */
    open val viewLifecycleScope: LifecycleCoroutineScope
        get() = viewLifecycleOwner.lifecycleScope

    /**
     * Null when there is no parent fragment or it is not an InsetsFragment.
     */
    override val parentInsetsFragment: InsetsFragment?
        get() = parentFragment as? InsetsFragment

    /**
     * Delegated to sessionIdDelegate, whose initialValue generates a new UUID.
     */
    override val sessionId: UUID by sessionIdDelegate

    companion object
}
