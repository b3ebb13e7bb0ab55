/*
 * Holds a user's social profile fields, which Moshi maps from the JSON keys in the annotations,
 * and makes them Parcelable. writeToParcel and UnsplashSocialCreator must write and read the four
 * nullable strings in the same order.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data.params

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class UnsplashSocial(
    @Json(name = "instagram_username") val instagramUsername: String?,
    @Json(name = "portfolio_url") val portfolioUrl: String?,
    @Json(name = "twitter_username") val twitterUsername: String?,
    @Json(name = "paypal_email") val paypalEmail: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A Parcel stores no field names, so reordering these writes without changing createFromParcel
     * to match would silently swap values between fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(instagramUsername)
            writeString(portfolioUrl)
            writeString(twitterUsername)
            writeString(paypalEmail)
        }
    }

    @Suppress("unused")
    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UnsplashSocial> = UnsplashSocialCreator()
    }

    @Suppress("unused")
    class UnsplashSocialCreator : Parcelable.Creator<UnsplashSocial> {
        override fun createFromParcel(parcel: Parcel): UnsplashSocial {
            return UnsplashSocial(
                instagramUsername = parcel.readString(),
                portfolioUrl = parcel.readString(),
                twitterUsername = parcel.readString(),
                paypalEmail = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<UnsplashSocial?> = arrayOfNulls(size)
    }
}
