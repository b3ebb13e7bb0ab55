package component

/**
 * The onboarding host, told when the paywall page's subscribe button is pressed.
 */
interface OnActionListener {
    fun onSkuSelected(id: String)
}
