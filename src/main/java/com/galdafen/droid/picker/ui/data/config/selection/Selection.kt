/*
 * Models the selection mode as a sealed Parcelable with two data subtypes, single and multiple.
 * Each carries an optional extras Bundle and an enabled flag, and the multiple kind also carries a
 * maximum count. Each subtype has a Builder that starts empty or from an existing value through
 * buildUpon, and copies the extras into its own Bundle. Parceling writes the extras first and then
 * enabled as an int, and the matching CREATOR must read them back in the same order.
 */
package com.galdafen.droid.picker.ui.data.config.selection

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Properties are open so each data subclass can declare them in its own constructor, which it also
 * forwards here.
 */
sealed class Selection(
    open val extras: Bundle?,
    open val enabled: Boolean
) : Parcelable {

    @Keep
    data class SingleSelection(
        override val extras: Bundle?,
        override val enabled: Boolean
    ) : Selection(extras = extras, enabled = enabled) {

        class Builder {
            /**
             * This Bundle belongs to the Builder; putAll copies the source's top-level entries, so
             * later puts here leave the source Bundle's keys unchanged.
             */
            private val extras = Bundle()
            private var enabled: Boolean? = null

            constructor()

            constructor(selectionInfo: SingleSelection) {
                selectionInfo.extras?.let {
                    this.extras.putAll(it)
                }
                this.enabled = selectionInfo.enabled
            }

            /**
             * An empty Bundle becomes null and an unset flag becomes true, so extras given as null
             * or as an empty Bundle both come out as null.
             */
            fun build(): SingleSelection = SingleSelection(
                extras = extras.takeIf { !it.isEmpty },
                enabled = enabled ?: true
            )
        }

        fun buildUpon() = Selection.SingleSelection.Builder(this)

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                // writeBundle and readBundle both handle a null Bundle, so absent extras survive
                // the round trip as null.
                writeBundle(extras)
                writeInt(if (enabled) 1 else 0)
            }
        }

        companion object CREATOR : Parcelable.Creator<Selection.SingleSelection> {
            override fun createFromParcel(parcel: Parcel): Selection.SingleSelection =
                Selection.SingleSelection(
                    extras = parcel.readBundle(Selection.SingleSelection::class.java.classLoader),
                    enabled = parcel.readInt() != 0
                )

            override fun newArray(size: Int): Array<Selection.SingleSelection?> =
                arrayOfNulls(size)
        }

    }

    @Keep
    data class MultiSelection(
        override val extras: Bundle?,
        override val enabled: Boolean,
        val maxSelectedCount: Int?
    ) : Selection(extras = extras, enabled = enabled) {

        class Builder {
            private val extras = Bundle()
            private var enabled: Boolean? = null
            /**
             * Null is kept as null through the copying constructor and is parceled as a zero flag
             * with no count.
             */
            private var maxSelectedCount: Int? = null

            constructor()

            constructor(selectionInfo: MultiSelection) {
                selectionInfo.extras?.let {
                    this.extras.putAll(it)
                }
                this.enabled = selectionInfo.enabled
                this.maxSelectedCount = selectionInfo.maxSelectedCount
            }
        }

        fun buildUpon() = MultiSelection.Builder(this)

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeBundle(extras)
                writeInt(if (enabled) 1 else 0)
                // A presence flag precedes the optional count
                if (maxSelectedCount == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(maxSelectedCount)
                }
            }
        }

        companion object CREATOR : Parcelable.Creator<Selection.MultiSelection> {
            override fun createFromParcel(parcel: Parcel): Selection.MultiSelection =
                Selection.MultiSelection(
                    extras = parcel.readBundle(Selection.MultiSelection::class.java.classLoader),
                    enabled = parcel.readInt() != 0,
                    maxSelectedCount = if (parcel.readInt() == 0) null else parcel.readInt()
                )

            override fun newArray(size: Int): Array<Selection.MultiSelection?> = arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * With the default empty lambda, the result has null extras and enabled set to true.
         */
        fun buildSingleSelection(action: SingleSelection.Builder.() -> Unit = {}): SingleSelection =
            SingleSelection.Builder().apply(action).build()
    }
}
