/*
 * The fragment's view has two layers: onCreateView inflates a ContainerBinding and puts the
 * subclass's binding into its contentFrame, and onDestroyView drops both. onViewCreated subscribes
 * to the activity's insets LiveData for the view lifecycle before it hands the binding to
 * onViewBindingCreated. Keyed state lives in the SavedStateHandle of a fragment-scoped ViewModel.
 * Collection flags and the selection manager are read from the root fragment, which is reached by
 * walking up parentFragment links. The theme is rebuilt on each read, starting at the root and
 * going down.
 */
package app.ui

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import app.androidext.SavedStateHandleGetter
import app.insets.InsetsComponent
import app.insets.InsetsListener
import app.livedata.observeWith
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import app.binding2.ContainerBinding
import app.log.logAndRethrow
import app.log.logWarning
import app.mediaselection.MediaSelectionManager
import app.state.SavedStateDelegate
import app.viewmodel.SavedStateViewModel
import bcl.util.newUuid
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.utils.capture.CapturedMedia
import com.galdafen.droid.picker.ui.fragment.collection.data.CollectionState
import java.util.UUID
import viewmodel.cache.CacheViewModel

/**
 * The one base of the app's view-binding fragments: the subclass's binding lives from
 * onViewBindingCreated to onDestroyViewBinding, inside a container (layoutBinding) that also holds
 * the permission and empty-list frames. The fragment keeps its state in a SavedStateHandle and
 * its theme comes from its parent fragment unless buildTheme changes it.
 */
abstract class BaseBindingFragment<VB : ViewBinding> : Fragment(), InsetsListener {

    /**
     * Scoped to this fragment, so the same SavedStateViewModel and its handle survive a
     * configuration change.
     */
    private val viewModelLazy = lazy { ViewModelProvider(this)[SavedStateViewModel::class.java] }

    /**
     * Keeps the session UUID in the saved state under this key, with newUuid supplying the initial
     * value.
     */
    private val sessionIdDelegate = SavedStateDelegate<BaseBindingFragment<*>, UUID>(
        key = "fragment_saved_key_session_id",
        savedStateHandle = SavedStateHandleGetter,
        initialValue = { newUuid() },
    )

    private val viewModel by viewModelLazy

    override val savedStateHandle: SavedStateHandle
        get() = viewModel.handle

    override fun onWindowInsetsChanged(compat: WindowInsetsCompat) {
        super.onWindowInsetsChanged(compat)
    }

    /**
     * Read again on each access. Without an InsetsComponent activity, it logs a warning and
     * returns a new, empty MutableLiveData, so the observer set up in onViewCreated is never
     * called.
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

    /**
     * Same fallback as windowInsetsLiveData: it logs a warning and returns an empty LiveData that
     * never emits.
     */
    final override val insetsLiveData: LiveData<Insets>
        get() = getAppCompatActivity()?.let { it as? InsetsComponent }?.insetsLiveData ?: run {
            logWarning(
                "No InsetsComponent found! Use com.galdafen.droid.common.app.activity.AppCompatActivity as parent activity.",
                "bcl_user_interface"
            )
            MutableLiveData()
        }

    /**
     * Same fallback again: with no InsetsComponent, onInsetsHeightChanged never fires.
     */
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

    /**
     * Holds the animation from onCreateAnimation until its onAnimationEnd clears it.
     */
    private var currentAnimation: Animation? = null

    /**
     * Narrows the platform's nullable context to a non-null one. It throws via logAndRethrow while
     * the fragment is detached, so callers such as onCreateAnimation must run only while attached.
     */
    final override fun getContext(): Context =
        super.getContext() ?: logAndRethrow(
            IllegalStateException("Fragment $this not attached to a context."),
            tag = "bcl_user_interface"
        )

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A nextAnim of 0 means the transition names no animation resource, so the Fragment
        // default is used.
        return if (nextAnim != 0) {
            val c = AnimationUtils.loadAnimation(context, nextAnim)
            this.currentAnimation = c
            // Forwards each animation event to the matching open hook, passing the enter flag and
            // the loaded animation itself.
            c.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    onAnimationStarted(enter, c)
                }

                override fun onAnimationEnd(animation: Animation) {
                    onAnimationFinished(enter, c)
                    this@BaseBindingFragment.currentAnimation = null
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
    /**
     * Final, so subclasses cannot change Animator creation; only the Animation path above can be
     * customised.
     */
    final override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? =
        super.onCreateAnimator(transit, enter, nextAnim)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so these observers stop at onDestroyView and are registered
        // again for each new view.
        windowInsetsLiveData.observeWith(viewLifecycleOwner, observer = ::onWindowInsetsChanged)
        insetsLiveData.observeWith(viewLifecycleOwner, observer = ::onInsetsChanged)
        insetsHeightLiveData.observeWith(viewLifecycleOwner, observer = ::onInsetsHeightChanged)
        // The binding is set in onCreateView, so the subclass hook runs only after the insets
        // observers exist.
        viewBinding?.let { onViewBindingCreated(it, savedInstanceState) }

    }

    /**
     * Returns null for any other activity type, which the insets getters treat the same as a
     * missing InsetsComponent.
     */
    open fun getAppCompatActivity() = activity as? AppCompatActivity

    /**
     * Reads activity directly, so an override of getAppCompatActivity does not change this
     * property.
     */
    val requireAppCompatActivity: AppCompatActivity
        get() = (activity as? AppCompatActivity) ?: logAndRethrow(
            IllegalStateException("AppCompatActivity is not set. Check the implementation of Fragment.onCreate()"),
            tag = "bcl_user_interface"
        )

    /**
     * Goes through viewLifecycleOwner, which Fragment throws for when no view exists, so use this
     * only between onCreateView and onDestroyView.
     */
    open val viewLifecycleScope: LifecycleCoroutineScope
        get() = viewLifecycleOwner.lifecycleScope

    /**
     * Null when there is no parent fragment or it is not a BaseBindingFragment.
     */
    override val parentInsetsFragment: BaseBindingFragment<*>?
        get() = parentFragment as? BaseBindingFragment<*>

    override val sessionId: UUID by sessionIdDelegate

    /**
     * Both bindings are non-null only from onCreateView to onDestroyView.
     */
    private var containerBinding: ContainerBinding? = null
    private var viewBinding: VB? = null

    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    /** Called once the view exists, with its binding. */
    open fun onViewBindingCreated(viewBinding: VB, savedInstanceState: Bundle?) {}

    /** Called when the view goes, while its binding is still there. */
    open fun onDestroyViewBinding(viewBinding: VB) {}

    /**
     * Final so that every subclass gets the container. The container is not attached to the parent
     * because the fragment manager adds the returned root. createBinding gets contentFrame as its
     * parent but must not attach to it, or the addView call below throws because the view already
     * has a parent.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = ContainerBinding.inflate(inflater, container, false)
        val content = createBinding(inflater, frame.contentFrame)
        frame.contentFrame.addView(content.root)
        containerBinding = frame
        viewBinding = content
        return frame.root
    }

    override fun onDestroyView() {
        // Runs before super and before the fields are nulled, so the subclass can still clean up
        // through its binding.
        viewBinding?.let { onDestroyViewBinding(it) }
        super.onDestroyView()
        viewBinding = null
        containerBinding = null
    }

    /** The subclass's binding; only while the view exists. */
    val binding: VB
        get() = viewBinding ?: logAndRethrow(IllegalStateException("No view binding: the view of $this does not exist."), tag = "bcl_user_interface")

    /** The frame around the binding, with the permission and empty-list containers. */
    val layoutBinding: ContainerBinding
        get() = containerBinding ?: logAndRethrow(IllegalStateException("No view binding: the view of $this does not exist."), tag = "bcl_user_interface")

    /**
     * True exactly while the bindings are held, so it can guard binding and layoutBinding, which
     * throw otherwise.
     */
    val hasView: Boolean
        get() = viewBinding != null

    val bindingLifecycleOwner: LifecycleOwner
        get() = viewLifecycleOwner

    /** Runs the action on the binding if the view still exists. */
    fun doOnViewBinding(action: VB.() -> Unit) {
        // Does nothing when there is no view, so it is safe to call from callbacks that may
        // outlive the view.
        viewBinding?.action()
    }

    /** The nearest parent fragment of this kind; null at the top. */
    fun getParentBindingFragment(): BaseBindingFragment<*>? = parentInsetsFragment

    /**
     * Recurses up the parent chain. For fragments A > B > C it returns A when read from C, and it
     * stops at the first parent that is not a BaseBindingFragment.
     */
    private val rootBindingFragment: BaseBindingFragment<*>
        get() = getParentBindingFragment()?.rootBindingFragment ?: this

    /** A capture with the camera made this media file. */
    open fun onMediaSelected(mediaFile: MediaFile, media: CapturedMedia) {}

    /** The theme of the parent as this fragment's buildTheme changes it. */
    open fun buildTheme(parentTheme: MediaTheme?): MediaTheme? = parentTheme

    /**
     * Recomputed on every read. The root gets buildTheme(null) or else MediaTheme.default. A child
     * gets its own buildTheme result or else the parent's theme, which is never null, so the
     * default is only reached at the root.
     */
    val theme: MediaTheme
        get() {
            val parentTheme = getParentBindingFragment()?.theme
            return buildTheme(parentTheme) ?: parentTheme ?: MediaTheme.default
        }

    /** The state of the collection that a collection fragment with this id shows, shared by the fragments of one screen. */
    fun getCollectionState(id: String): LiveData<CollectionState> =
        rootBindingFragment.savedStateHandle.getLiveData("collection_state:$id", CollectionState.Unknown())

    /** Whether the collection fragment with this id is loading. */
    fun loadingLiveData(id: String): LiveData<Boolean> =
        rootBindingFragment.savedStateHandle.getLiveData("collection_loading:$id", false)

    /** Whether the collection fragment with this id shows a search. */
    fun liveDataFor(id: String): LiveData<Boolean> =
        rootBindingFragment.savedStateHandle.getLiveData("collection_search_active:$id", false)

    /**
     * Only the root's field is used. The first call from any fragment on the screen creates the
     * manager from the root's handle and caches it there, and non-root fragments keep null here.
     */
    private var selectionManager: MediaSelectionManager? = null

    /** The selection of the whole screen, kept by the top fragment. */
    fun getSelectionManager(): MediaSelectionManager = rootBindingFragment.let { root ->
        root.selectionManager ?: MediaSelectionManager(root.savedStateHandle).also { root.selectionManager = it }
    }

    /**
     * Scoped to this fragment rather than the root, unlike the collection state and selection,
     * which are shared.
     */
    val cacheViewModel: CacheViewModel by lazy { ViewModelProvider(this)[CacheViewModel::class.java] }

    companion object
}
