package com.galdafen.droid.common.database.query.clause

import android.os.Parcelable

/**
 * A column or function of a select clause, rendered as SQL text.
 */
interface SqlExpression : Parcelable {
    val sql: String
}
