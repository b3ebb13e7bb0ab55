/*
 * Inserts a string into SQL as it stands, with prefix and postfix glued directly on either side
 * and no quoting or escaping. For the parameterised form it puts a ? between them instead and
 * passes the string as the only argument.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection

@Keep
data class RawValue(
    override val value: String,
    override val prefix: String? = null,
    override val postfix: String? = null
) : SqlSelection(value, prefix, postfix) {

    override val sql: String by lazy {
        // A null prefix or postfix adds nothing, so RawValue("name", "lower(", ")") renders
        // lower(name), and selectionSql gives lower(?).
        buildString {
            append(prefix ?: "")
            append(value)
            append(postfix ?: "")
        }
    }

    override val selectionSql: String by lazy {
        buildString {
            append(prefix ?: "")
            append("?")
            append(postfix ?: "")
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
    companion object CREATOR : Parcelable.Creator<RawValue> {
        override fun createFromParcel(parcel: Parcel): RawValue {
            // Fields are read in the order writeToParcel wrote them, and a null value makes !!
            // throw.
            return RawValue(parcel.readString()!!, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<RawValue?> {
            return arrayOfNulls(size)
        }
    }
}
