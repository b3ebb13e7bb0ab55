/*
 * Provides a lazily created Date at epoch zero; every call returns the same instance.
 */
package bcl.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val formatter: SimpleDateFormat by lazy { SimpleDateFormat("MMM dd, yyyy, hh:mm aa", Locale.getDefault()) }
private val epochDate: Date by lazy { Date(0) }

fun getEpoch(): Date = epochDate
