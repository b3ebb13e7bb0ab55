/*
 * Select-clause action that adds only the _id column, used by hasMatchingId.
 */
package app.content

import com.galdafen.droid.common.database.query.clause.select.SelectClause

object SelectIdAction : (SelectClause.Builder) -> Unit {
    override fun invoke(builder: SelectClause.Builder) {
        builder.addColumn("_id")
    }
}
