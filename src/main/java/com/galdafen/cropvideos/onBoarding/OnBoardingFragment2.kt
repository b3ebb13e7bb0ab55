/*
 * Runs one onboarding page: it inflates a normal or large layout and plays a muted, looping
 * raw-resource video over a placeholder image. The player is built in onResume and released in
 * onPause, so a new ExoPlayer exists for each resumed period. A checkbox flips a flag in the
 * activity-scoped DataViewModel, and the observer copies that flag into `checked` and refreshes
 * the page state. prepare, called from outside, wires the activity's shared next button so it
 * advances the ViewPager2 only when checked and otherwise shakes the text block. The policy and
 * terms links pass the observed subscribed flag to OnBoardingUtils.
 */
package com.galdafen.cropvideos.onBoarding

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.viewpager2.widget.ViewPager2
import com.galdafen.cropvideos.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import app.media5.SingleClickListener
import component.DataViewModel
import component.Preparable

class OnBoardingFragment2: Fragment(), Preparable {
    private lateinit var rootView: View
    private lateinit var layout: ConstraintLayout
    private lateinit var textLayout: ConstraintLayout
    private lateinit var privacyPolicyLink: TextView
    private lateinit var termsOfUseLink: TextView
    private lateinit var imageView: ImageView
    private lateinit var shade: View
    private lateinit var linksLayout: View
    private lateinit var progressView: View
    private lateinit var subscriptionText: View
    private lateinit var nextButton: ImageView
    private lateinit var viewPager: ViewPager2
    private lateinit var goToSettings: TextView
    private lateinit var checkbox: ImageView
    private lateinit var styledPlayerView: PlayerView
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var mediaItem: MediaItem
    private lateinit var uri: Uri
    private lateinit var videoPath: String
    /**
     * Local mirrors of the view model's LiveData values, written only by the observers in
     * onCreateView; both stay false until the first emission.
     */
    private  var checked = false
    private var subscribed = false
    private lateinit var dataViewModel: DataViewModel

    /**
     * Needs uri and styledPlayerView from onCreateView, and each call creates a new player, so
     * every call must be balanced by the release in onPause.
     */
    private fun setupPlayer(){
        styledPlayerView.useController = false
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        styledPlayerView.player = exoPlayer
        mediaItem = MediaItem.fromUri(uri)
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.play()
        // REPEAT_MODE_ALL over a single item replays it forever, and the zero volume below mutes
        // it.
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer.seekTo(0L)
        exoPlayer.playWhenReady = true
        exoPlayer.volume = 0F

        exoPlayer.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()

                // The placeholder image stays visible until the video has actually drawn a frame,
                // which avoids a blank area while the player buffers.
                imageView.visibility = View.GONE
            }
        })
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        // Scoped to the activity, so the checked and subscribed values are shared with every other
        // component that asks the same provider.
        dataViewModel = ViewModelProvider(activity)[DataViewModel::class.java]
        val isLargeScreen = OnBoardingUtils.isLargeScreen(activity)

        val layoutId = if (isLargeScreen) R.layout.fragment_on_boarding2_large else R.layout.fragment_on_boarding2

        rootView = inflater.inflate(layoutId, container, false)

        shade = rootView.findViewById(R.id.v_shade)
        layout = rootView.findViewById(R.id.constraintLayout)
        termsOfUseLink = rootView.findViewById(R.id.tv_termsOfUse_link)
        privacyPolicyLink = rootView.findViewById(R.id.tv_privacyPolicy_link)
        imageView = rootView.findViewById(R.id.iv_viewHolder2)
        // These views belong to the host activity rather than this page, and `!!` throws at
        // creation if the activity layout lacks any of these ids.
        nextButton = activity.findViewById<ImageView>(R.id.next_button)!!
        goToSettings = activity.findViewById<TextView>(R.id.go_to_settings)!!
        viewPager = activity.findViewById<ViewPager2>(R.id.view_pager)!!
        linksLayout = activity.findViewById<View>(R.id.links_layout)!!
        subscriptionText = activity.findViewById<View>(R.id.subscriptionText)!!
        progressView = activity.findViewById<View>(R.id.progress_view)!!
        checkbox = rootView.findViewById<ImageView>(R.id.iv_checkBox)!!
        styledPlayerView = rootView.findViewById(R.id.videoPlayer)
        textLayout = rootView.findViewById(R.id.text_layout)

        // Bound to viewLifecycleOwner, so the observers detach when this page's view is destroyed.
        dataViewModel.subscribedLiveData().observe(viewLifecycleOwner) { subscribed = it }

        dataViewModel.checkedLiveData().observe(viewLifecycleOwner) {
            checked = it
            // LiveData delivers its current value on observe, so the checkbox, pager and button
            // state are applied as soon as the view is created if a value is already set.
            OnBoardingUtils.setPageState(requireActivity(), checkbox, checked, viewPager, nextButton)
        }

        videoPath = if (isLargeScreen) {
            RawResourceDataSource.buildRawResourceUri(R.raw.onboarding2_large).toString()
        } else {
            RawResourceDataSource.buildRawResourceUri(R.raw.onboarding2).toString()
        }
        uri = Uri.parse(videoPath)

        goToSettings.visibility = View.GONE
        nextButton.visibility = View.VISIBLE

        checkbox.setOnClickListener(object: SingleClickListener(){
            override fun onSingleClick(v: View) {
                // Only toggles the shared value, and the observer above then updates `checked` and
                // the page state; `!!` throws if the LiveData has never held a value.
                dataViewModel.checkedLiveData().value = !dataViewModel.checkedLiveData().value!!
            }
        })

        privacyPolicyLink.setOnClickListener(object: SingleClickListener(){
            override fun onSingleClick(v: View) {
                OnBoardingUtils.openLinkOrToast(subscribed, resources.getString(R.string.privacy_policy), requireContext())
            }
        })

        termsOfUseLink.setOnClickListener(object: SingleClickListener(){
            override fun onSingleClick(v: View) {
                OnBoardingUtils.openLinkOrToast(subscribed, resources.getString(R.string.terms_conditions), requireContext())
            }
        })

        val shadeDrawable = OnBoardingUtils.createShadeDrawable()
        shade.background = shadeDrawable

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // After release the instance is unusable, which is why onResume always builds a fresh
        // player; the placeholder is shown again until the next first frame.
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
        imageView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        setupPlayer()
        nextButton.visibility = View.VISIBLE
        goToSettings.visibility = View.GONE
    }

    /**
     * The next button is shared by the activity, so setting its listener here replaces any
     * listener another page installed; the early return skips everything until onCreateView has
     * run.
     */
    override fun prepare() {
        // The activity views are only set once the view was created
        if (!::nextButton.isInitialized) {
            return
        }

        linksLayout.visibility = View.GONE
        subscriptionText.visibility = View.GONE
        progressView.visibility = View.VISIBLE

        nextButton.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(v: View) {
                // If unchecked, a tap shakes textLayout and the page stays put; if checked,
                // currentItem moves forward by one, for example from 1 to 2.
                if (!checked){
                    YoYo.with(Techniques.Shake)
                        .repeat(1)
                        .playOn(textLayout)

                }else{
                    viewPager.currentItem = viewPager.currentItem +1
                }
            }
        })
    }
}
