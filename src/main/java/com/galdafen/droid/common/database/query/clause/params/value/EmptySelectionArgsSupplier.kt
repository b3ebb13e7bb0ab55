package com.galdafen.droid.common.database.query.clause.params.value

/**
 * Supplies an empty argument list, used as a lazy initializer.
 */
object EmptySelectionArgsSupplier : Function0<List<String>> {
    override fun invoke(): List<String> = listOf()
}
