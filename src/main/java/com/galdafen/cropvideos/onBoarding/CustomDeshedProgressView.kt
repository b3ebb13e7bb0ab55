/*
 * A four-dot step indicator that inflates its own layout into this ConstraintLayout, binds the
 * four dot views once in init and starts with every dot disabled. Callers then drive it through
 * setStep, which enables exactly one dot for a valid step; the enabled flag is the only dot state
 * it changes.
 */
package com.galdafen.cropvideos.onBoarding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.galdafen.cropvideos.R

class CustomDeshedProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init after inflation, which attaches the layout to this view so findViewById can
     * locate the dots among its children.
     */
    private val step1Dot: View
    private val step2Dot: View
    private val step3Dot: View
    private val step4Dot: View

    init {
        // Inflate the layout XML
        LayoutInflater.from(context).inflate(R.layout.layout_custom_deshed_progressbar, this, true)

        // Bind dot Views
        step1Dot = findViewById(R.id.step1_dot)
        step2Dot = findViewById(R.id.step2_dot)
        step3Dot = findViewById(R.id.step3_dot)
        step4Dot = findViewById(R.id.step4_dot)

        // Default: all dots inactive
        step1Dot.isEnabled = false
        step2Dot.isEnabled = false
        step3Dot.isEnabled = false
        step4Dot.isEnabled = false
    }

    /**
     * Update the current step of the progress indicator.
     * @param step 0-based index (0 = first step)
     */
    fun setStep(step: Int) {
        // For step 2, only step3Dot ends up enabled and the other three are disabled; values
        // outside 0 to 3 match no branch, so the dots keep whatever state the previous call left.
        when (step) {
            0 -> { // Step 1 highlighted
                step1Dot.isEnabled = true
                step2Dot.isEnabled = false
                step3Dot.isEnabled = false
                step4Dot.isEnabled = false
            }
            1 -> { // Step 2 highlighted
                step1Dot.isEnabled = false
                step2Dot.isEnabled = true
                step3Dot.isEnabled = false
                step4Dot.isEnabled = false
            }
            2 -> { // Step 3 highlighted
                step1Dot.isEnabled = false
                step2Dot.isEnabled = false
                step3Dot.isEnabled = true
                step4Dot.isEnabled = false
            }
            3 -> { // Step 4 highlighted
                step1Dot.isEnabled = false
                step2Dot.isEnabled = false
                step3Dot.isEnabled = false
                step4Dot.isEnabled = true
            }
        }
    }
}
