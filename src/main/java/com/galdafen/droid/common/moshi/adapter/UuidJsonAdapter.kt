/*
 * Moshi adapter that converts between a UUID and its string form, and a null passes through
 * without reaching toUuid.
 */
package com.galdafen.droid.common.moshi.adapter

import bcl.util.toUuid
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

class UuidJsonAdapter {
    @FromJson
    fun fromJson(value: String?): UUID? {
        return value?.toUuid()
    }

    @ToJson
    fun toJson(value: UUID?): String? {
        return value?.toString()
    }
}
