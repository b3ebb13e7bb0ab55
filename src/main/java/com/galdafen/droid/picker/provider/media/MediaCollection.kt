/*
 * Abstract Media subtype for a collection with a title and a file count, plus an abstract cacheKey
 * that each subclass supplies. Its equals and hashCode add title and numberOfMediaFiles to the
 * base id and color checks. cacheKey plays no part in either.
 */
package com.galdafen.droid.picker.provider.media

import androidx.annotation.Keep
import java.util.UUID

@Keep
abstract class MediaCollection(
    id: UUID, accentColor: Int,
    @Transient
    open val title: String,
    @Transient
    open val numberOfMediaFiles: Int
) : Media(id, accentColor) {
    abstract val cacheKey: UUID

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaCollection) return false
        if (!super.equals(other)) return false

        if (title != other.title) return false
        if (numberOfMediaFiles != other.numberOfMediaFiles) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + numberOfMediaFiles
        return result
    }


}
