package com.galdafen.droid.common.database.query.clause.params.chain

import androidx.annotation.Keep

/**
 * Represents logical operators for combining WHERE clause conditions in SQL queries.
 *
 * Each chain operator produces a specific SQL keyword that determines how database engines
 * evaluate complex conditional expressions.
 *
 * @property sql The SQL keyword string that will be inserted into the generated query (e.g., "AND", "OR", or empty string).
 *
 * Example Usage:
 * In a query like "SELECT * FROM users WHERE age > 25 AND status = 'active'",
 * the Chain.AND operator determines that conditions must be combined with AND logic.
 *
 * ## Understanding AND vs OR for Queries
 *
 * These two operators determine how **multiple conditions** are combined in your SQL query.
 * Think of it as _narrowing_ vs _broadening_ your results:
 *
 * ### AND = Narrowing (All Conditions Must Be True)
 *
 * When you use `Chain.AND`, every single condition must evaluate to true for a row to be included
 * in the results. It's like adding more filters—each one makes the result set smaller and more
 * specific.
 *
 * ```sql
 * SELECT * FROM users WHERE age = 25 AND city = 'Ahmedabad'
 * -- Only users who are BOTH 25 years old AND live in Ahmedabad will be returned
 * ```
 *
 * ### OR = Broadening (Any Condition Can Be True)
 *
 * When you use `Chain.OR`, if _any_ of the conditions is true, that row is included. It's like
 * saying "show me this OR that"—each condition expands the result set.
 *
 * ```sql
 * SELECT * FROM products WHERE category = 'electronics' OR category = 'books'
 * -- Returns all products in electronics category OR all products in books category
 * ```
 *
 * ## The Truth Table
 *
 * | Condition A | Condition B | A AND B | A OR B |
 * |-------------|-------------|---------|--------|
 * | T | T | **T** | **T** |
 * | T | F | F | T |
 * | F | T | F | T |
 * | F | F | F | F |
 *
 * [NONE] produces an empty keyword.
 */
@Keep
enum class Chain(val sql: String) {
    /**
     * NONE carries an empty keyword, so inserting it into a query adds no operator text.
     */
    AND("AND"), OR("OR"), NONE("");

    /**
     * Returns the keyword itself, so string templates insert "AND", "OR" or nothing directly.
     */
    override fun toString(): String = sql
}
