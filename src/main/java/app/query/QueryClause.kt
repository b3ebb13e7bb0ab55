package app.query

import android.os.Parcelable
import app.value.ClauseValue
import com.galdafen.droid.common.database.query.clause.params.operator.Operator

public abstract class QueryClause(
    operator: Operator,
    public open val value: ClauseValue
) : Parcelable {

    /**
     * The constructor's operator argument is never stored; subclasses must supply this property.
     */
    public abstract val operator: Operator
}
