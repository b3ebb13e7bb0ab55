/*
 * Renders a string list as an SQL list, either inline with each element quoted or as one ? per
 * element with the raw strings as selection arguments. Both forms take their ends from prefix and
 * postfix through orIfBlank, and the Parcelable pair keeps value, prefix and postfix in one order.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection
import bcl.util.orIfBlank

@Keep
data class ListStringValue(
    override val value: List<String>,
    override val prefix: String? = null,
    override val postfix: String? = null
) : SqlSelection(value, prefix, postfix) {

    override val sql: String by lazy {
        // Doubling each ' keeps quotes literal: with ends ( and ), [a, O'Brien] gives ('a',
        // 'O''Brien'), and an empty list yields only the two ends.
        value.joinToString(
            ", ",
            prefix.orIfBlank("("),
            postfix.orIfBlank(")")
        ) { "'${it.replace("'", "''")}'" }
    }

    override val selectionSql: String by lazy {
        value.joinToString(
            ", ",
            prefix.orIfBlank("("),
            postfix.orIfBlank(")")
        ) { "?" }
    }

    override val selectionArgs: List<String> by lazy { value }

    override fun toString(): String {
        return sql
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(value)
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable impl.
     */
    companion object CREATOR : Parcelable.Creator<ListStringValue> {
        override fun createFromParcel(parcel: Parcel): ListStringValue {
            // Fields are read in the order writeToParcel wrote them, and the !! throws if no list
            // comes back.
            return ListStringValue(parcel.createStringArrayList()!!, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ListStringValue?> {
            return arrayOfNulls(size)
        }
    }
}
