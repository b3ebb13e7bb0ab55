/*
 * Hosts the onboarding pager and ties it to billing and connectivity. Pager scroll callbacks track
 * the current page, prepare fragments that implement Preparable once a page settles, and move the
 * dot indicator; on page index 3 a known purchase shows the purchased state. BillingManager calls
 * back with premium status, price and trial offer text, which go to the shared DataViewModel and
 * the application. A ConnectivityChecker started in onStart and stopped in onStop keeps active
 * current, which decides how the policy, terms and acknowledgements links are handled, and a
 * checked flag survives recreation through the saved instance state.
 */
package com.galdafen.cropvideos.onBoarding

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.galdafen.cropvideos.R
import com.galdafen.cropvideos.VideoCropApplication

import app.billing.BillingManager
import app.purchase.PurchaseListener
import app.sku.PurchaseInfo
import app.sku.SkuInfo
import databinding.OnboardingBinding
import component.DataViewModel
import component.OnActionListener
import component.Preparable
import pager.PagerAdapter2
import app.media5.ConnectivityChecker
import app.media5.SingleClickListener

class OnBoardingActivity : AppCompatActivity(), PurchaseListener, OnActionListener {

    private lateinit var binding: OnboardingBinding
    private var currentPage = 0
    /**
     * Flag read back from the saved state under key; it seeds the view model's checked value.
     */
    private var restoredPurchased: Boolean = false
    private var purchased = false
    private lateinit var viewModel: DataViewModel
    private lateinit var purchaseHelper: ConnectivityChecker
    /**
     * Latest connectivity result from purchaseHelper, passed to openLinkOrToast for each link
     * click.
     */
    private var active: Boolean = true
    private val key = "CLICKED"
    private lateinit var adapter: PagerAdapter2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a first launch there is no bundle, so this falls back to false.
        restoredPurchased = savedInstanceState?.getBoolean(key) ?: false
        binding = OnboardingBinding.inflate(layoutInflater)
        // The sum is computed but not used
        listOf(5, 2, 10).reduce { acc, value -> acc + value }
        setContentView(binding.root)
        BillingManager.getInstance().addListener(this)
        viewModel = ViewModelProvider(this)[DataViewModel::class.java]
        viewModel.checkedLiveData().value = restoredPurchased

        purchaseHelper = ConnectivityChecker()

        OnBoardingUtils.hideSystemBars(this)
        adapter = PagerAdapter2(this)
        binding.viewPager.adapter = adapter
        // Marks the first dot before any page callback arrives, since currentPage starts at 0.
        binding.progressView.setStep(currentPage)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                setCurrentPage(position)
                // A zero pixel offset means the page at position is fully shown, so its fragment
                // is prepared then, if it implements Preparable.
                if (positionOffsetPixels == 0) {
                    if (adapter.getFragment(currentPage) is Preparable) {
                        (adapter.getFragment(currentPage) as Preparable).prepare()
                    }
                }
                // Index 3 matches the fourth progress dot; purchased is set by
                // onPremiumStatusChanged, so this only fires after billing has reported.
                if (purchased &&
                    position == 3
                ) {
                    binding.purchaseStatus.text = "Purchased"
                    OnBoardingUtils.showPurchased(this@OnBoardingActivity)
                }
            }

            override fun onPageSelected(position: Int) {
                // Drives the dot indicator; setStep ignores positions above 3.
                binding.progressView.setStep(position)
            }
        })
        binding.privacyPolicy.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View?) {
                val url = resources.getString(R.string.privacy_policy)
                OnBoardingUtils.openLinkOrToast(active, url, this@OnBoardingActivity)
            }

        })
        binding.termsConditions.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View?) {
                val url = resources.getString(R.string.terms_conditions)
                OnBoardingUtils.openLinkOrToast(active, url, this@OnBoardingActivity)
            }

        })
        binding.acknowledgements.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View?) {
                val url = resources.getString(R.string.acknowledgements_url)
                OnBoardingUtils.openLinkOrToast(active, url, this@OnBoardingActivity)
            }

        })

    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a non-null value is saved, so a null leaves the key absent and onCreate restores
        // false.
        val clicked = viewModel.checkedLiveData().value


        if (clicked != null) {
            outState.putBoolean(key, clicked)

        }

    }

    /**
     * Stores premium state on the application and in purchased, which onPageScrolled reads; a
     * non-null list is expected to have a first entry with at least one offer.
     */
    override fun onPremiumStatusChanged(purchased: Boolean, skuDetailsList: List<PurchaseInfo>?) {
        (application as VideoCropApplication).setPremium(purchased)
        this.purchased = purchased
        if (skuDetailsList != null) {
            // The trial offer's id is read from the first offer and the price text from the last
            // (the base plan). For example, with 3 offers, size is 2. With one offer, both read
            // index 0.
            val price = skuDetailsList[0].offers[0].offerId
            val size = skuDetailsList[0].offers.size - 1
            val priceCurrencyCode = skuDetailsList[0].offers[size].formattedPrice
            viewModel.price.value = priceCurrencyCode
            viewModel.trialOffer.value = price
        }
    }

    override fun onSubscriptionChanged(
        purchased: Boolean,
        billingType: Int,
        skuInfo: SkuInfo?
    ) {

        (application as VideoCropApplication).setPremium(purchased)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        // The application's callback is optional; when set it hears every subscription change,
        // purchased or not.
        if ((applicationContext as VideoCropApplication).getPremiumCallback() != null) {
            (applicationContext as VideoCropApplication).getPremiumCallback()?.onPremiumChanged(purchased)
        }
        if (purchased) {
            binding.purchaseStatus.text = getString(R.string.purchased)
            OnBoardingUtils.showPurchased(this@OnBoardingActivity)

        }

    }

    override fun onSkuDetailsLoaded(purchaseInfoList: List<PurchaseInfo>?) {
    }


    override fun onStart() {
        super.onStart()
        // Each result ends up copied into active: false turns it off, true turns it on, and
        // otherwise it already matches; the subscribed value in the view model then mirrors it.
        purchaseHelper.start { value ->
            if (active && !value) {
                active = false
            } else if (!active && value) {
                active = true
            }
            viewModel.subscribedLiveData().value = active
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with start in onStart so connectivity callbacks arrive only while the activity is
        // visible.
        purchaseHelper.stop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again each time the window regains focus.
        if (hasFocus) {
            OnBoardingUtils.hideSystemBars(this)
        }
    }


    override fun onSkuSelected(id: String) {
        // The purchase flow starts only when a network is available; otherwise the user gets a
        // short toast.
        if (ConnectivityChecker.isNetworkAvailable(this)) {
            BillingManager.getInstance().launchPurchase(this, 0)
        } else {
            val toast = Toast.makeText(
                this,
                resources.getString(
                    R.string.check_internet
                ),
                Toast.LENGTH_SHORT
            )
            toast.show()

        }
    }

    /**
     * Called from onPageScrolled so currentPage follows the pager position used for the Preparable
     * lookup.
     */
    fun setCurrentPage(value: Int) {
        currentPage = value
    }


}
