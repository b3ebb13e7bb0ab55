/*
 * Wraps one boolean as an SqlSelection that offers two forms: an inline literal, and a ?
 * placeholder paired with its argument. Each form is built once, on first access. Optional prefix
 * and postfix are quoted and concatenated around the value with ||. The three fields travel
 * through a Parcel to BooleanValueCreator.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection
import bcl.util.encode

@Keep
data class BooleanValue(
    override val value: Boolean,
    override val prefix: String? = null,
    override val postfix: String? = null

) : SqlSelection(value, prefix, postfix) {

    /**
     * In the literal form, the quoted prefix and postfix are joined to the encoded value with ||.
     */
    override val sql: String by lazy {
        val builder = StringBuilder()
        if (prefix != null) {
            builder.append("'$prefix' || ")
        }
        builder.append(value.encode().toString())
        if (postfix != null) {
            builder.append(" || '$postfix'")
        }
        builder.toString()
    }

    /**
     * Mirrors sql but binds the value through one ?. With prefix a and no postfix it gives 'a' ||
     * ?, and selectionArgs holds one entry.
     */
    override val selectionSql: String by lazy {
        val builder = StringBuilder()
        if (prefix != null) {
            builder.append("'$prefix' || ")
        }
        builder.append("?")
        if (postfix != null) {
            builder.append(" || '$postfix'")
        }

        builder.toString()
    }

    /**
     * Holds the single argument for the one ? in selectionSql, encoded the same way as the literal
     * in sql.
     */
    override val selectionArgs: List<String> by lazy {
        listOf(value.encode().toString())
    }

    override fun toString(): String = sql

    override fun describeContents(): Int = 0

    /**
     * Field order here must match BooleanValueCreator: the boolean as int 1 or 0, then prefix,
     * then postfix.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (value) 1 else 0)
        parcel.writeString(prefix)
        parcel.writeString(postfix)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BooleanValue> = BooleanValueCreator()
    }

}
