package app.selection

import com.galdafen.droid.common.database.query.clause.SqlClause

/**
 * Базовое SQL-условие: значение с необязательными префиксом и постфиксом,
 * текст условия и его аргументы.
 */
abstract class SqlSelection(
    open val value: Any,
    open val prefix: String?,
    open val postfix: String?,
) : SqlClause {
    abstract val selectionSql: String
    abstract val selectionArgs: List<String>
}
