/*
 * Renders a number as inline SQL text through its toString.
 */
package com.galdafen.droid.common.database.query.clause.params.value

internal object NumberStringMapper : Function1<Number, CharSequence> {
    override fun invoke(it: Number): CharSequence {
        return it.toString()
    }
}
