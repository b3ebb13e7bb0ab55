/*
 * Holds a parent saved state and a Bundle of extra state as one Parcelable for a view's save and
 * restore. Writing and reading must keep the same order: superState first, then state.
 */
package com.galdafen.droid.common.widget.layout

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Kept from shrinking because the class is recreated through its CREATOR.
 */
@Keep
data class FrameLayoutCompatSavedState(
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
    
    class SavedStateCreator : Parcelable.Creator<FrameLayoutCompatSavedState> {
        /**
         * This class's loader resolves nested custom parcelables. The !! throws on a missing
         * bundle, so state is never null after a restore.
         */
        override fun createFromParcel(parcel: Parcel) = FrameLayoutCompatSavedState(
            superState = parcel.readParcelable(FrameLayoutCompatSavedState::class.java.classLoader),
            state = parcel.readBundle(FrameLayoutCompatSavedState::class.java.classLoader)!!
        )
        
        override fun newArray(size: Int): Array<FrameLayoutCompatSavedState?> {
            return arrayOfNulls(size)
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FrameLayoutCompatSavedState> = SavedStateCreator()
    }
}
