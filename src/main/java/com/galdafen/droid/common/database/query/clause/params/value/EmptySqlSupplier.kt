package com.galdafen.droid.common.database.query.clause.params.value

/**
 * Supplies an empty string, used as a lazy SQL initializer.
 */
object EmptySqlSupplier : Function0<String> {
    override fun invoke(): String = ""
}
