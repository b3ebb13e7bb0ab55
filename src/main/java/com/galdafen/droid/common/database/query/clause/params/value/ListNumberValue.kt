/*
 * Wraps a list of numbers as an SqlSelection. It produces a comma-separated inline list, a
 * matching list of ? placeholders, and one toString argument per element, each computed lazily
 * once. Prefix and postfix pass through orIfBlank, with ( and ) as fallbacks. Parceling writes the
 * count, each number as a Serializable, then prefix and postfix.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection
import bcl.util.orIfBlank
import java.io.Serializable

@Keep
data class ListNumberValue(
    override val value: List<Number>,
    override val prefix: String? = null,
    override val postfix: String? = null

) : SqlSelection(value, prefix, postfix) {

    override val sql: String by lazy {
        value.joinToString(
            ", ",
            prefix = prefix.orIfBlank("("),
            postfix = postfix.orIfBlank(")"),
            transform = NumberStringMapper
        )
    }

    override val selectionSql: String by lazy {
        value.joinToString(
            ", ",
            prefix = prefix.orIfBlank("("),
            postfix = postfix.orIfBlank(")"),
            transform = NumberPlaceholderMapper
        )
    }

    /**
     * Each number becomes its toString text, the same text NumberStringMapper puts into sql. For
     * [1, 2.5] this gives the arguments 1 and 2.5 for ?, ?.
     */
    override val selectionArgs: List<String> by lazy {
        value.map { it.toString() }
    }

    override fun toString(): String = sql

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val size = value.size
        parcel.writeInt(size)
        value.forEach {
            parcel.writeSerializable(it as Serializable)
        }
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListNumberValue> = ListNumberValueCreator()
    }
}
