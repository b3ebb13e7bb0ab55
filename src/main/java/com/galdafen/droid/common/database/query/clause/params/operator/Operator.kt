package com.galdafen.droid.common.database.query.clause.params.operator

import androidx.annotation.Keep

/**
 * The comparison operator of a where clause, with its SQL text. NULL and NOT_NULL take no operand.
 */
@Keep
enum class Operator(val value: String) {
    EQUAL("="),
    LIKE("LIKE"),
    MORE_THAN(">"),
    BETWEEN("BETWEEN"),
    NULL("IS NULL"),
    NOT_NULL("IS NOT NULL");

    override fun toString(): String = value
}
