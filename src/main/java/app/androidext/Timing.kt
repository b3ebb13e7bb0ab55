/*
 * Three fixed delay lengths, each also exposed through a lazy property; only shortDelay is visible
 * outside this file.
 */
package app.androidext

const val SHORT_DELAY = 200L
const val MEDIUM_DELAY = 400L
const val LONG_DELAY = 500L

val shortDelay by lazy { SHORT_DELAY }
private val mediumDelay by lazy { MEDIUM_DELAY }
private val longDelay by lazy { LONG_DELAY }
