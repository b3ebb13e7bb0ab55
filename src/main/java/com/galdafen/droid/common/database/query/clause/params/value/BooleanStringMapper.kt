/*
 * Renders a boolean as SQL text by calling encode, then toString.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import bcl.util.encode

internal object BooleanStringMapper : Function1<Boolean, CharSequence> {
    override fun invoke(it: Boolean): CharSequence = it.encode().toString()
}
