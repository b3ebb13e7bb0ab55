package app.selection

import clause.SqlClause

/**
 * Базовое SQL-условие: значение с необязательными префиксом и постфиксом,
 * текст условия и его аргументы.
 */
abstract class SqlSelection(
    val value: Any,
    val prefix: String?,
    val postfix: String?,
) : SqlClause {
    abstract val selectionSql: String
    abstract val selectionArgs: List<Any?>
}
