/*
 * Moshi adapter that converts between a File and its path string, and a null on either side stays
 * null.
 */
package com.galdafen.droid.common.moshi.adapter

import bcl.util.toFile
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.io.File

class FileJsonAdapter {
    @FromJson
    fun fromJson(value: String?): File? {
        return value?.toFile()
    }

    @ToJson
    fun toJson(value: File?): String? {
        return value?.path
    }
}
