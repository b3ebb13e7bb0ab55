/*
 * Maps any boolean to a single ? placeholder for bound SQL.
 */
package com.galdafen.droid.common.database.query.clause.params.value

internal object BooleanPlaceholderMapper : Function1<Boolean, CharSequence> {
    override fun invoke(it: Boolean): CharSequence = "?"
}
