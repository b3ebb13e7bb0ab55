/*
 * Wraps a list of booleans as an SqlSelection. It produces a comma-separated inline list, a
 * matching list of ? placeholders, and one string argument per element, each computed lazily once.
 * Prefix and postfix pass through orIfBlank, with ( and ) as fallbacks. Parceling writes the
 * count, each boolean as 1 or 0, then prefix and postfix.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection
import bcl.util.encode
import bcl.util.orIfBlank

@Keep
data class ListBooleanValue(
    override val value: List<Boolean>,
    override val prefix: String? = null,
    override val postfix: String? = null

) : SqlSelection(value, prefix, postfix) {

    override val sql: String by lazy {
        value.joinToString(
            ", ",
            prefix = prefix.orIfBlank("("),
            postfix = postfix.orIfBlank(")"),
            transform = BooleanStringMapper
        )
    }

    /**
     * For [true, false], the placeholders joined with ", " give ?, ? between the opening and
     * closing text. selectionArgs then holds two entries in the same order.
     */
    override val selectionSql: String by lazy {
        value.joinToString(
            ", ",
            prefix = prefix.orIfBlank("("),
            postfix = postfix.orIfBlank(")"),
            transform = BooleanPlaceholderMapper
        )
    }

    override val selectionArgs: List<String> by lazy {
        value.map { it.encode().toString() }
    }

    override fun toString(): String = sql

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val size = value.size
        parcel.writeInt(size)
        value.forEach {
            parcel.writeInt(if (it) 1 else 0)
        }
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListBooleanValue> = ListBooleanValueCreator()
    }
}
