/*
 * Maps any number to a single ? placeholder for bound SQL.
 */
package com.galdafen.droid.common.database.query.clause.params.value

internal object NumberPlaceholderMapper : Function1<Number, CharSequence> {
    override fun invoke(it: Number): CharSequence {
        return "?"
    }
}
