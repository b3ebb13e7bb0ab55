/*
 * Places a number in SQL in two forms, inline as the number's text or as a ? bound to that same
 * text. A non-null prefix or postfix is quoted and joined to the number with the || concatenation
 * operator. For parcelling, the number travels as a Serializable and is cast back to Number on
 * read.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection

@Keep
data class NumberValue(
    override val value: Number,
    override val prefix: String? = null,
    override val postfix: String? = null
) : SqlSelection(value, prefix, postfix) {

    override val sql: String by lazy {
        // With prefix v, value 5 and postfix px this yields 'v' || 5 || 'px', and a null prefix or
        // postfix drops its part.
        buildString {
            if (prefix != null) {
                append("'$prefix' || ")
            }
            append("$value")
            if (postfix != null) {
                append(" || '$postfix'")
            }
        }
    }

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

    /**
     * The one argument is the number's string form, so 5 becomes "5" to fill the single ? in
     * selectionSql.
     */
    override val selectionArgs: List<String> by lazy {
        listOf("$value")
    }

    override fun toString(): String {
        return sql
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(value)
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable impl.
     */
    companion object CREATOR : Parcelable.Creator<NumberValue> {
        override fun createFromParcel(parcel: Parcel): NumberValue {
            return NumberValue(parcel.readSerializable() as Number, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<NumberValue?> {
            return arrayOfNulls(size)
        }
    }

}
