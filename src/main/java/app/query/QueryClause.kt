/*
 * Parcelable base for query clauses that pair an Operator with an SqlSelection value; subclasses
 * provide operator by overriding it.
 */
package app.query

import android.os.Parcelable
import app.selection.SqlSelection
import com.galdafen.droid.common.database.query.clause.params.operator.Operator

public abstract class QueryClause(
    operator: Operator,
    public open val value: SqlSelection
) : Parcelable {

    public abstract val operator: Operator
}
