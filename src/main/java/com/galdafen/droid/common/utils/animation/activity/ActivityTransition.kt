/*
 * Describes the animations used when an activity opens and closes. Each side holds an enter and an
 * exit animation resource and an optional background color, and either side may be null. The class
 * is Parcelable so it can travel in a Bundle, and buildUpon seeds a Builder with the current
 * transitions.
 */
package com.galdafen.droid.common.utils.animation.activity

import android.os.Parcelable
import androidx.annotation.AnimRes
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ActivityTransition(
    val openTransition: Transition?,
    val closeTransition: Transition?,
) : Parcelable {

    @Keep
    @Parcelize
    data class Transition(
        @AnimRes val enterAnim: Int,
        @AnimRes val exitAnim: Int,
        @ColorInt val backgroundColor: Int?,
    ): Parcelable


    fun buildUpon() = Builder(this)

    /**
     * The no-argument constructor starts with both transitions null, while the secondary
     * constructor copies both from an existing instance.
     */
    class Builder() {

        private var openTransition: Transition? = null
        private var closeTransition: Transition? = null

        constructor(transition: ActivityTransition) : this() {
            openTransition = transition.openTransition
            closeTransition = transition.closeTransition
        }
    }
}
