/*
 * Represents a selection with no SQL and no arguments. The sql and selectionSql values are both
 * empty strings, and selectionArgs is an empty list; these come from the two supplier objects.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.selection.SqlSelection

@Keep
class EmptyValue : SqlSelection("", null, null) {

    override val sql: String by lazy(EmptySqlSupplier)

    override val selectionSql: String by lazy { sql }

    override val selectionArgs: List<String> by lazy(EmptySelectionArgsSupplier)

    override fun toString(): String = sql

    override fun describeContents(): Int = 0

    /**
     * Writes a single int marker that EmptyValueCreator reads back and discards, so the two must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyValue> = EmptyValueCreator()
    }
}
