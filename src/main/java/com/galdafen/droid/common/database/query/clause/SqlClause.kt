package com.galdafen.droid.common.database.query.clause

import android.os.Parcelable

/**
 * A part of a query (select, where, order by, or a value) that renders as SQL text.
 */
interface SqlClause : Parcelable {
    val sql: String
}
