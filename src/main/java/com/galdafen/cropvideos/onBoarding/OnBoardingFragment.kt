/*
 * Shows the subscription onboarding page: a muted, looping raw-resource video over a placeholder
 * image, a gradient shade, and pricing text built from the price and trial-offer LiveData in the
 * activity-scoped DataViewModel. onCreateView picks the normal or large-screen layout and binds
 * this fragment's views along with several views owned by the host activity. onResume builds a new
 * player and switches the host's controls to the subscribe state, and onPause releases that
 * player. The host calls prepare through Preparable to set up the skip and subscribe buttons,
 * which works only after the view has been created.
 */
package com.galdafen.cropvideos.onBoarding

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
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
import com.galdafen.cropvideos.activities.PickerActivity
import component.DataViewModel
import component.OnActionListener
import component.Preparable
import app.media5.AppPreferences
import app.media5.DimensionUtils
import app.media5.SingleClickListener

/**
 * Implements Preparable so the host can call prepare to set the button label and click handlers.
 */
class OnBoardingFragment : Fragment(), Preparable {
    /**
     * Root inflated in onCreateView, from either the normal or the large-screen layout.
     */
    private lateinit var view: View
    private lateinit var nextButton: ImageView
    private lateinit var viewPager: ViewPager2
    private lateinit var linksLayout: View
    private lateinit var subscriptionText: View
    private lateinit var termsOfUselink: View
    private lateinit var subscriptionLink: View
    private lateinit var privacyPolicyLink: View
    private lateinit var customdeshProgressView: View
    private lateinit var dataViewModel: DataViewModel
    /**
     * Parsed from videoPath at the end of onCreateView and read by setupPlayer on each resume.
     */
    private lateinit var uri: Uri
    /**
     * Rebuilt by setupPlayer on every onResume and released in onPause, so a released instance is
     * never reused.
     */
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Stays null when the model reports no trial; null selects the plain subscription text and
     * button label.
     */
    private var trialOffer: String? = null
    /**
     * Holds the string "null" until the price LiveData first emits; the trial text embeds whatever
     * value is here when the offer changes.
     */
    private var price: String = "null"
    private lateinit var videoPath: String
    private lateinit var mediaItem: MediaItem
    private lateinit var styledPlayerView: PlayerView
    private lateinit var imageView: ImageView
    private var preferences: SharedPreferences? = null
    private lateinit var preferencesEditor: SharedPreferences.Editor
    /**
     * Set to the host activity when it implements OnActionListener, otherwise null; cleared in
     * onDetach.
     */
    private var callbackListener: OnActionListener? = null
    private lateinit var goToSettings: TextView
    private lateinit var goToLauncher: ImageView
    private lateinit var trailTextInfo: TextView
    private lateinit var shade: View

    /**
     * Creates a fresh muted, looping player without on-screen controls for the video in uri. The
     * listener hides the placeholder imageView once the first frame renders, so the still image
     * covers the view until real video is drawn.
     */
    private fun setupPlayer() {
        styledPlayerView.useController = false
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        styledPlayerView.player = exoPlayer
        mediaItem = MediaItem.fromUri(uri)
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.play()
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer.seekTo(0)
        exoPlayer.playWhenReady = true
        // Volume 0 keeps the background video silent.
        exoPlayer.volume = 0f
        exoPlayer.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                imageView.visibility = View.GONE
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OnActionListener is tolerated: the cast failure is
        // swallowed, and the subscribe button then does nothing.
        try {
            callbackListener = context as OnActionListener
        } catch (_: ClassCastException) {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so price and trial offer are shared with the host instead of
        // being owned by this fragment.
        dataViewModel = ViewModelProvider(requireActivity())[DataViewModel::class.java]
        val isLargeScreen = OnBoardingUtils.isLargeScreen(activity)
        view =
            if (isLargeScreen) inflater.inflate(R.layout.fragment_first_onboarding_layout_large_screens,
                container,
                false)
            else inflater.inflate(R.layout.fragment_first_onboarding_layout,
                container,
                false)
        imageView = view.findViewById(R.id.imageView2)
        goToLauncher = view.findViewById(R.id.skip)
        styledPlayerView = view.findViewById(R.id.styledPlayerView)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferencesEditor = preferences!!.edit()
        // These views belong to the host activity, not this fragment's layout, so onCreateView
        // requires an attached activity that contains each id; a missing one makes the !! throw a
        // NullPointerException.
        goToSettings = activity?.findViewById<TextView>(R.id.go_to_settings)!!
        viewPager = activity?.findViewById<ViewPager2>(R.id.view_pager)!!
        linksLayout = activity?.findViewById<View>(R.id.links_layout)!!
        subscriptionText = activity?.findViewById<View>(R.id.subscriptionText)!!
        termsOfUselink = activity?.findViewById<View>(R.id.terms_conditions)!!
        subscriptionLink = activity?.findViewById<View>(R.id.privacy_policy)!!
        privacyPolicyLink = activity?.findViewById<View>(R.id.acknowledgements)!!
        customdeshProgressView = activity?.findViewById<View>(R.id.progress_view)!!
        nextButton = activity?.findViewById<ImageView>(R.id.next_button)!!
        trailTextInfo = view.findViewById(R.id.subscription_info)
        shade = view.findViewById(R.id.shade)
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        dataViewModel.price.observe(viewLifecycleOwner) { price = it!! }
        // Rebuilds the pricing text whenever the offer changes, using the price seen so far; a
        // later change to the price alone does not refresh this text.
        dataViewModel.trialOffer.observe(viewLifecycleOwner) { updatedOffer: String? ->
            trialOffer = updatedOffer
            if (trialOffer == null) trailTextInfo.text =
                "$price per month\nCancel anytime. Auto-renewable"
            else trailTextInfo.text =
                "Try 3 days for free\nthen $price per month\nCancel anytime. Auto-renewable"
        }
        // Large screens get the large video plus a 12 dp top margin on the subscription text, a 13
        // dp bottom margin on the links row and smaller sp text sizes.
        if (isLargeScreen) {
            videoPath =
                RawResourceDataSource.buildRawResourceUri(R.raw.paywall_screen_movie_large).toString()
            val subscriptionTextParams = subscriptionText.layoutParams as ConstraintLayout.LayoutParams
            subscriptionTextParams.setMargins(
                0,
                DimensionUtils.dpToPx(requireActivity(), 12f),
                0,
                0
            )
            // Assigning layoutParams back is what makes the view lay itself out again with the new
            // margins.
            subscriptionText.layoutParams = subscriptionTextParams
            val linksLayoutParams = linksLayout.layoutParams as ConstraintLayout.LayoutParams
            linksLayoutParams.setMargins(
                0,
                0,
                0,
                DimensionUtils.dpToPx(requireActivity(), 13f)
            )
            linksLayout.layoutParams = linksLayoutParams
            (subscriptionText as TextView).setTextSize(10F)
            (termsOfUselink as TextView).setTextSize(11F)
            (subscriptionLink as TextView).setTextSize(11F)
            (privacyPolicyLink as TextView).setTextSize(11F)
        } else videoPath =
            RawResourceDataSource.buildRawResourceUri(R.raw.paywall_screen_movie).toString()
        // The raw-resource URI is built as a string and parsed back so setupPlayer can read it
        // from uri.
        uri = Uri.parse(videoPath)
        val shadeDrawable = OnBoardingUtils.createShadeDrawable()
        shade.background = shadeDrawable
        return view
    }

    override fun onDetach() {
        callbackListener = null
        super.onDetach()
    }

    /**
     * Stops and releases the player and shows the placeholder again, so the next resume starts
     * from the still image until the new player renders.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
        imageView.visibility = View.VISIBLE
    }

    /**
     * Each resume locks ViewPager swiping, starts a new player and records through AppPreferences
     * that onboarding was shown. It then switches the host's controls from the next arrow to the
     * subscribe button, links and subscription text.
     */
    override fun onResume() {
        super.onResume()
        viewPager.isUserInputEnabled = false
        setupPlayer()
        AppPreferences(context).setOnBoardingShown(true)
        nextButton.visibility = View.GONE
        goToSettings.visibility = View.VISIBLE
        subscriptionText.visibility = View.VISIBLE
        linksLayout.visibility = View.VISIBLE
        customdeshProgressView.visibility = View.GONE
    }

    override fun prepare() {
        // The activity views are only set once the view was created
        if (!::goToSettings.isInitialized) return
        // The label reflects trialOffer when prepare runs; the trial-offer observer does not
        // update it later.
        if (trialOffer == null) {
            goToSettings.text = "Subscribe"
        } else {
            goToSettings.text = "Try free & subscribe"
        }
        // Skipping opens PickerActivity and finishes the host, so pressing back does not return to
        // onboarding.
        goToLauncher.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(v: View) {
                startActivity(Intent(context, PickerActivity::class.java))
                activity?.finish()
            }
        })
        goToSettings.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(v: View) {
                // Hands the purchase off to the host through onSkuSelected; with no listener the
                // click is ignored.
                callbackListener?.onSkuSelected("")
            }
        })
    }
}
