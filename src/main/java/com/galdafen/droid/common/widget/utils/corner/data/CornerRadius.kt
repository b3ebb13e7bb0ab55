package com.galdafen.droid.common.widget.utils.corner.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Corner style that can be set for corner(s) of a rectangle area.
 * Either set [radius] or set individual radius for all the four corners [topLeft], [topRight], [bottomLeft], [bottomRight].
 * */
@Keep
data class CornerRadius(

    val applyToOutline: Boolean = false,

    /** Percent value, clamped between zero and 1 (one) by the builder.*/
    val percent: Float = 0f,

    /** Set corner radius for all angle */
    val radius: Float = 0f,

    /** Radius value for top left corner */
    val topLeft: Float = 0f,

    /** Radius value for top right corner */
    val topRight: Float = 0f,

    /** Radius value for bottom left corner */
    val bottomLeft: Float = 0f,

    /** Radius value for bottom right corner */
    val bottomRight: Float = 0f,

    ) : Parcelable {

    /*Creates a builder initialised with the values of this instance*/
    fun buildUpon(): CornerRadiusBuilder = CornerRadiusBuilder(this)

    /**
     * The CornerRadius object is valid only if it has either non-zero percent value
     * or either non-zero radius value or either of the corners (topLeft, topRight, bottomLeft, bottomRight) has a non-zero value.
     * */
    fun isValid(): Boolean = percent > 0 || radius > 0 ||
            topLeft > 0 || topRight > 0 || bottomLeft > 0 || bottomRight > 0


    override fun describeContents(): Int = 0

    /**
     * Write order must stay identical to the read order in CornerRadiusCreator.createFromParcel.
     * Reordering either side shifts every later field.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Parcel has no boolean writer used here, so the flag travels as 1 or 0 and is read back
        // as != 0.
        out.writeInt(if (applyToOutline) 1 else 0)
        out.writeFloat(percent)
        out.writeFloat(radius)
        out.writeFloat(topLeft)
        out.writeFloat(topRight)
        out.writeFloat(bottomLeft)
        out.writeFloat(bottomRight)
    }

    class CornerRadiusCreator : Parcelable.Creator<CornerRadius> {
        override fun createFromParcel(parcel: Parcel): CornerRadius = CornerRadius(
            applyToOutline = parcel.readInt() != 0,
            percent = parcel.readFloat(),
            radius = parcel.readFloat(),
            topLeft = parcel.readFloat(),
            topRight = parcel.readFloat(),
            bottomLeft = parcel.readFloat(),
            bottomRight = parcel.readFloat()
        )

        override fun newArray(size: Int): Array<CornerRadius?> = arrayOfNulls(size)
    }

    /**
     * Instead of creating a new instance of [CornerRadius] for each corresponding changes,
     * utilize [CornerRadius.buildUpon] method to get an instance of the builder and build new instance from that.
     *
     * Passed values are clamped to their valid ranges by [CornerRadiusBuilder.build].
     * */
    class CornerRadiusBuilder() {

        /**
         * Null means "not set". build() turns null into false or 0f.
         */
        private var applyToOutline: Boolean? = null
        private var percent: Float? = null
        private var radius: Float? = null
        private var topLeft: Float? = null
        private var topRight: Float? = null
        private var bottomLeft: Float? = null
        private var bottomRight: Float? = null

        /*Copies all values of the passed instance*/
        constructor(radius: CornerRadius) : this() {
            this.applyToOutline = radius.applyToOutline
            this.percent = radius.percent
            this.radius = radius.radius
            this.topLeft = radius.topLeft
            this.topRight = radius.topRight
            this.bottomLeft = radius.bottomLeft
            this.bottomRight = radius.bottomRight
        }


        fun setPercent(percent: Float?) = apply {
            // Null or non-positive values become null (0f after build), and values above 1 are
            // capped. For example, 1.5 gives 1, and -0.2 gives 0.
            this.percent = percent?.takeIf { it > 0 }?.coerceAtMost(1f)
        }

        /**
         * Every value is clamped again here, so values copied in through the secondary constructor
         * are bounded too. For example, radius -4 gives 0, and percent 2 gives 1.
         */
        fun build(): CornerRadius {
            return CornerRadius(
                applyToOutline = applyToOutline == true,
                percent = this.percent?.coerceIn(0f, 1f) ?: 0f,
                radius = radius?.coerceAtLeast(0f) ?: 0f,
                topLeft = topLeft?.coerceAtLeast(0f) ?: 0f,
                topRight = topRight?.coerceAtLeast(0f) ?: 0f,
                bottomLeft = bottomLeft?.coerceAtLeast(0f) ?: 0f,
                bottomRight = bottomRight?.coerceAtLeast(0f) ?: 0f
            )
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CornerRadius> = CornerRadiusCreator()
        /**
         * All fields are at their defaults, so isValid() is false for this instance. It is created
         * lazily on first access.
         */
        private val EMPTY by lazy { CornerRadius() }
    }
}
