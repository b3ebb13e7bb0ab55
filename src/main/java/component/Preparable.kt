package component

/**
 * An onboarding page that sets up the host's shared controls once it has settled in view.
 */
interface Preparable {
    fun prepare()
}
