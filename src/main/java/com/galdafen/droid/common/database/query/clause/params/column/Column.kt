package com.galdafen.droid.common.database.query.clause.params.column

import com.galdafen.droid.common.database.query.clause.SqlExpression
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Represents a SQL column reference with an optional alias.
 *
 * The name and the alias are trimmed; a blank alias is left out.
 *
 * ```kotlin
 * Column("email")
 * // SQL: email
 *
 * Column("email", "user_email")
 * // SQL: email AS user_email
 * ```
 */
@Keep
data class Column(
    val name: String,
    val alias: String? = null
) : SqlExpression {
    override val sql: String by lazy {
        // A null, empty or whitespace-only alias is left out. Trimming happens only here; name and
        // alias keep their raw text for equality and parceling. Example: Column(" email ", " ")
        // gives "email".
        if (!alias.isNullOrBlank()) "${name.trim()} AS ${alias.trim()}" else name.trim()
    }

    /**
     * Returns the SQL fragment for this column.
     *
     * Example: `Column("email", "user_email").toString()` → `email AS user_email`
     */
    override fun toString(): String = sql

    /** Parcelable CREATOR for inter-process transfer. */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Column> = object : Parcelable.Creator<Column> {
            override fun createFromParcel(source: Parcel): Column {
                // The name is read back non-null because it is never null when written. The alias
                // may come back null.
                return Column(
                    name = source.readString()!!,
                    alias = source.readString()
                )
            }

            override fun newArray(size: Int): Array<Column?> = arrayOfNulls(size)
        }
    }

    /** No special file descriptors. */
    override fun describeContents(): Int = 0

    /** Writes column name and optional alias. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(alias)
    }
}
