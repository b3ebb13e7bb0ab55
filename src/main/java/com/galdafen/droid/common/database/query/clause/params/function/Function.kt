package com.galdafen.droid.common.database.query.clause.params.function

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.common.database.query.clause.SqlExpression

/**
 * Represents a SQL function.
 * @property type The type of the function.
 * @property name The name of the function.
 * @property alias The alias of the function.
 */
@Keep
data class Function(
    val type: Type,
    val name: String,
    val alias: String? = null
) : SqlExpression {
    /**
     * Returns the SQL string representation of the function.
     */
    override val sql: String by lazy {
        // Built once on first access, and every property is read-only, so the cached string stays
        // valid. Example: AVERAGE, name " price ", alias "p" gives "AVG(price) AS p".
        buildString {
            append(type.value)
            append("(")
            append(name.trim().toString())
            append(")")
            // A null or blank alias adds no AS clause.
            if(alias != null && !alias.isBlank()) {
                append(" AS ")
                append(alias)
            }
        }
    }
    /**
     * Returns the SQL string representation of the function.
     */
    override fun toString(): String = sql

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stores the constant name such as AVERAGE, not the SQL text AVG. The name is stored
        // untrimmed, and a null alias is read back as null.
        parcel.writeString(type.name)
        parcel.writeString(name)
        parcel.writeString(alias)
    }

    companion object CREATOR : Parcelable.Creator<Function> {
        override fun createFromParcel(parcel: Parcel): Function
            = Function(Type.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readString())

        override fun newArray(size: Int): Array<Function?> = arrayOfNulls(size)
    }

    /**
     * Represents the type of a SQL function.
     */
    @Keep
    enum class Type(val value: String) {
        MIN("MIN"),
        MAX("MAX"),
        COUNT("COUNT"),
        AVERAGE("AVG"),
        SUM("SUM");

        override fun toString(): String = value
    }
}
