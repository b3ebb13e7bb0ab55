/*
 * Moshi adapter that converts between a Uri and its string form, and a null passes through in both
 * directions.
 */
package com.galdafen.droid.common.moshi.adapter

import android.net.Uri
import androidx.core.net.toUri
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UriJsonAdapter {

    @FromJson
    fun fromJson(value: String?): Uri? {
        return value?.toUri()
    }

    @ToJson
    fun toJson(value: Uri?): String? {
        return value?.toString()
    }
}
