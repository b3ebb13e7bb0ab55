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
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.viewpager2.widget.ViewPager2
import com.galdafen.cropvideos.R
import r0.Preparable
import app.media5.SingleClickListener

class OnboardingVideoFragment : Fragment() , Preparable{

    private lateinit var view : View
    private lateinit var goToSettings: TextView
    private lateinit var mediaItem: MediaItem
    private lateinit var nextButton: ImageView
    private lateinit var styledPlayerView: PlayerView
    private lateinit var viewPager: ViewPager2
    private lateinit var linksLayout : View
    private lateinit var subscriptionText : View
    private lateinit var customdeshProgressView : View
    private lateinit var imageView: ImageView
    private lateinit var exoPlayer : ExoPlayer
    private lateinit var videoPath : String
    private lateinit var uri  : Uri

    private fun initPlayer() {
        styledPlayerView.useController = false
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        styledPlayerView.player = exoPlayer
        mediaItem = MediaItem.fromUri(uri)
        exoPlayer.setMediaItem(mediaItem)

        exoPlayer.prepare()
        exoPlayer.play()
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        // Every resume builds a new player, so the muted clip always starts from the beginning and
        // then loops.
        exoPlayer.seekTo(0)
        exoPlayer.playWhenReady = true
        exoPlayer.volume = 0f

        exoPlayer.addListener(object : Player.Listener {
            // The thumbnail is hidden only once video is actually on screen, so no blank player
            // shows at start.
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                imageView.visibility = View.GONE
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val isTablet = OnBoardingUtils.isTablet(activity)

        if(isTablet){
            view = inflater.inflate(R.layout.onboarding_video_layout_tablet, container, false)
        }else{
            view =
                inflater.inflate(R.layout.onboarding_video_layout, container, false)

            val progressbar = requireActivity().findViewById<View>(R.id.customdesh_progress_view)
            val newLayoutParam = progressbar.layoutParams as ConstraintLayout.LayoutParams
            // Assigning the same params object again requests a new layout pass for the progress
            // bar.
            progressbar.layoutParams = newLayoutParam
        }

        imageView = view.findViewById(R.id.thumb) as ImageView
        // These views belong to the host activity's layout, and each !! throws if the fragment is
        // detached or the id is missing.
        nextButton = activity?.findViewById<ImageView>(R.id.next_button)!!
        goToSettings = activity?.findViewById<TextView>(R.id.go_to_settings)!!
        viewPager = activity?.findViewById<ViewPager2>(R.id.view_pager)!!
        styledPlayerView = view.findViewById(R.id.playerView)
        linksLayout = activity?.findViewById<View>(R.id.link_layout)!!
        subscriptionText = activity?.findViewById<View>(R.id.billing_information)!!
        customdeshProgressView = activity?.findViewById<View>(R.id.customdesh_progress_view)!!

        // Tablet and phone each get their own layout and their own clip.
        if(isTablet){
            videoPath = RawResourceDataSource.buildRawResourceUri(R.raw.github_animation_tablet).toString()
        }else{
            videoPath = RawResourceDataSource.buildRawResourceUri(R.raw.github_animation).toString()
        }

        uri = Uri.parse(videoPath)

        goToSettings.visibility = View.GONE
        nextButton.visibility = View.VISIBLE
        return view
    }


    /**
     * Releases the player on every pause, and onResume builds a new one, so exoPlayer must not be
     * touched between the two calls.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
        // The thumbnail covers the player again until the next player draws its first frame.
        imageView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        initPlayer()
        nextButton.visibility = View.VISIBLE
        goToSettings.visibility = View.GONE
    }

    /**
     * For this page, the links and billing text are hidden and the progress view is shown.
     */
    override fun prepare() {
        linksLayout.visibility = View.GONE
        subscriptionText.visibility = View.GONE
        customdeshProgressView.visibility = View.VISIBLE

        // The next button is only bound once the view has been created
        if (!::nextButton.isInitialized) {
            return
        }

        nextButton.setOnClickListener(object  : SingleClickListener(){
            override fun onSingleClick(v: View?) {
                // Each click moves the pager forward by one page.
                viewPager.setCurrentItem(viewPager.currentItem +1)
            }
        })
    }
}
