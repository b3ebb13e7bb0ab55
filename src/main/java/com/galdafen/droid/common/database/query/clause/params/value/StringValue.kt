/*
 * Turns a string into either an SQL text literal or a bound parameter. The inline form wraps
 * prefix, value and postfix in one pair of quotes and doubles quotes only in the value. The
 * parameterised form binds just the value and joins the separately quoted prefix and postfix to it
 * with ||.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection

@Keep
data class StringValue(
    override val value: String,
    override val prefix: String? = null,
    override val postfix: String? = null
) : SqlSelection(value, prefix, postfix) {

    /**
     * For example, value O'Brien with prefix % gives '%O''Brien'.
     */
    override val sql: String by lazy {
        buildString {
            append('\'')
            append(prefix ?: "")
            append(value.replace("'", "''"))
            append(postfix ?: "")
            append('\'')
        }
    }

    /**
     * The same value and prefix give '%' || ? with argument O'Brien, so both forms yield the text
     * %O'Brien.
     */
    override val selectionSql: String by lazy {
        buildString {
            if (prefix != null) {
                append("'$prefix' || ")
            }
            append("?")
            if (postfix != null) {
                append(" || '$postfix'")
            }
        }
    }

    override val selectionArgs: List<String> by lazy { listOf(value) }

    override fun toString(): String {
        return sql
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable impl.
     */
    companion object CREATOR : Parcelable.Creator<StringValue> {
        override fun createFromParcel(parcel: Parcel): StringValue {
            return StringValue(parcel.readString()!!, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<StringValue?> {
            return arrayOfNulls(size)
        }
    }
}
