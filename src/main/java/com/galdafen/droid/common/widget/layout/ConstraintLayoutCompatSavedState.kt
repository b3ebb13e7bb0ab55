/*
 * Parcelable that carries a view's parent saved state together with a Bundle of extra state
 * through the platform save and restore cycle. The two values are written in a fixed order, and
 * the nested creator reads them back in that same order.
 */
package com.galdafen.droid.common.widget.layout

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class ConstraintLayoutCompatSavedState(
    val superState: Parcelable?,
    val state: Bundle
) : Parcelable {
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(superState, flags)
        parcel.writeBundle(state)
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    override fun toString(): String = "SavedState(superState=$superState, state=$state)"
    
    class SavedStateCreator : Parcelable.Creator<ConstraintLayoutCompatSavedState> {
        /**
         * This class's loader lets nested custom parcelables resolve. The !! throws if no bundle
         * comes back, so state stays non-null.
         */
        override fun createFromParcel(source: Parcel) = ConstraintLayoutCompatSavedState(
            source.readParcelable(ConstraintLayoutCompatSavedState::class.java.classLoader),
            source.readBundle(ConstraintLayoutCompatSavedState::class.java.classLoader)!!
        )
        
        override fun newArray(size: Int): Array<ConstraintLayoutCompatSavedState?> {
            return arrayOfNulls(size)
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConstraintLayoutCompatSavedState> = SavedStateCreator()
    }
}
