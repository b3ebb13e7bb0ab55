/*
 * Holds four per-corner radii in pixels and carries them through a Parcel. writeToParcel writes
 * the floats in declaration order and AppliedCornerRadiusCreator reads them back in that same
 * order, so adding or reordering a field means changing both together.
 */
package com.galdafen.droid.common.widget.utils.corner.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.annotation.Px

@Keep
internal data class AppliedCornerRadius(
    @Px val topLeft: Float,
    @Px val topRight: Float,
    @Px val bottomLeft: Float,
    @Px val bottomRight: Float
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(topLeft)
        out.writeFloat(topRight)
        out.writeFloat(bottomLeft)
        out.writeFloat(bottomRight)
    }


    class AppliedCornerRadiusCreator : Parcelable.Creator<AppliedCornerRadius> {
        override fun createFromParcel(parcel: Parcel): AppliedCornerRadius = AppliedCornerRadius(
            topLeft = parcel.readFloat(),
            topRight = parcel.readFloat(),
            bottomLeft = parcel.readFloat(),
            bottomRight = parcel.readFloat()
        )

        override fun newArray(size: Int): Array<AppliedCornerRadius?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppliedCornerRadius> = AppliedCornerRadiusCreator()
    }
}
