/*
 * Picks a raw video from the creation flag and the screen size, then plays it muted and looping
 * under a poster image. onCreateView builds the URI and collects views owned by the host activity.
 * Each onResume builds a new ExoPlayer, and each onPause releases it, so the player only exists
 * while the page is resumed. prepare wires the activity's next button to move the pager forward,
 * and it does nothing until onCreateView has set those views.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.viewpager2.widget.ViewPager2
import com.galdafen.cropvideos.R
import component.Preparable
import app.media5.SingleClickListener

/**
 * Onboarding page that loops a muted raw video under a poster image and also sets controls that
 * live on the host activity. The intro has two such pages; the second plays its own clip.
 */
class OnBoardingVideoFragment : Fragment(), Preparable {

    companion object {
        private const val SECOND_CLIP = "second_clip"

        /**
         * The flag goes into the fragment arguments, so it survives when the system recreates the
         * fragment; onCreateView reads it back with requireArguments, which throws if the
         * arguments are missing.
         */
        fun newInstance(secondClip: Boolean) =
            OnBoardingVideoFragment().apply { arguments = bundleOf(SECOND_CLIP to secondClip) }
    }

    private lateinit var view: View
    private lateinit var styledPlayerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var uri: Uri
    private lateinit var mediaItem: MediaItem
    private lateinit var nextButton: ImageView

    private lateinit var viewPager: ViewPager2
    private lateinit var videoPath: String
    private lateinit var customdeshProgressView: View
    private lateinit var linksLayout: View
    private lateinit var subscriptionText: View
    private lateinit var goToSettings: TextView

    /**
     * This runs on every onResume, and onPause has released the previous player, so a new instance
     * must be built each time rather than reused.
     */
    private fun initializePlayer() {
        styledPlayerView.useController = false
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        styledPlayerView.player = exoPlayer
        mediaItem = MediaItem.fromUri(uri)
        exoPlayer.setMediaItem(mediaItem)

        exoPlayer.prepare()
        exoPlayer.play()
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer.seekTo(0L)
        exoPlayer.playWhenReady = true
        exoPlayer.volume = 0f
        // The poster covers the view until the first frame is drawn, then it is hidden; onPause
        // makes it visible again.
        exoPlayer.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                imageView.visibility = View.GONE
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val isTablet = OnBoardingUtils.isLargeScreen(activity)
        val secondClip = requireArguments().getBoolean(SECOND_CLIP)
        view = if (isTablet)
            inflater.inflate(R.layout.fragment_onboarding_video_tablet, container, false)
        else {
            val progressbar = requireActivity().findViewById<View>(R.id.progress_view)
            val newLayoutParam = progressbar.layoutParams as ConstraintLayout.LayoutParams
            progressbar.layoutParams = newLayoutParam
            inflater.inflate(R.layout.fragment_onboarding_video, container, false)
        }

        imageView = view.findViewById(R.id.posterImage)
        // These views live in the host activity, not in this fragment's layout. The !! makes
        // onCreateView throw if the fragment is detached or if the activity lacks any of these
        // ids.
        nextButton = activity?.findViewById<ImageView>(R.id.next_button)!!
        goToSettings = activity?.findViewById<TextView>(R.id.go_to_settings)!!
        viewPager = activity?.findViewById<ViewPager2>(R.id.view_pager)!!
        styledPlayerView = view.findViewById(R.id.player_view)
        linksLayout = activity?.findViewById<View>(R.id.links_layout)!!
        subscriptionText = activity?.findViewById<View>(R.id.subscriptionText)!!
        customdeshProgressView = activity?.findViewById<View>(R.id.progress_view)!!

        // There are four possible clips. For example, with secondClip false on a phone, the URI
        // points at R.raw.test_ad; on a large screen it points at the _tablet variant.
        videoPath = if (secondClip) {
            if (isTablet) RawResourceDataSource.buildRawResourceUri(R.raw.github_animation_tablet).toString()
            else RawResourceDataSource.buildRawResourceUri(R.raw.github_animation).toString()
        } else if (isTablet) RawResourceDataSource.buildRawResourceUri(R.raw.test_ad_tablet)
            .toString() else RawResourceDataSource.buildRawResourceUri(R.raw.test_ad).toString()
        uri = Uri.parse(videoPath)

        goToSettings.visibility = View.GONE
        nextButton.visibility = View.VISIBLE
        return view
    }

    override fun onPause() {
        super.onPause()
        // This assumes onResume already created the player, because the lateinit field would throw
        // if it were read before initializePlayer had run.
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
        imageView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        initializePlayer()
        // These are activity-wide controls, so their state is applied again on every resume as
        // well as at creation.
        nextButton.visibility = View.VISIBLE
        goToSettings.visibility = View.GONE
    }

    override fun prepare() {
        // The next button and the activity views are only set once the view has been created
        if (!::nextButton.isInitialized) return
        linksLayout.visibility = View.GONE
        subscriptionText.visibility = View.GONE
        customdeshProgressView.visibility = View.VISIBLE
        // setOnClickListener keeps a single listener, so each prepare call replaces the previous
        // one. A tap moves the pager from its current item n to n + 1, for example from 0 to 1.
        nextButton.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(v: View) {
                viewPager.setCurrentItem(viewPager.currentItem + 1)
            }
        })

    }

}
