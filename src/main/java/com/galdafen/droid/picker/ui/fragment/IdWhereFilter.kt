/*
 * Adds a contains condition on the id's text to a where clause. A null id is passed as the text
 * "null".
 */
package com.galdafen.droid.picker.ui.fragment

import com.galdafen.droid.common.database.query.clause.where.WhereClause

internal class IdWhereFilter(private val id: Long?) : (WhereClause.Builder) -> Unit {

    override fun invoke(builder: WhereClause.Builder) {
        builder.contains(value = id.toString())
    }
}
