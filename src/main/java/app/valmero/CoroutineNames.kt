/*
 * Holds two fixed values built once from the strings kotlin.suspend and suspend.
 */
package app.valmero

import T6.a_2
import T6.c_2
import T6.f
import r6.j_2

object CoroutineNames {

    val suspendPackage: c_2 = c_2("kotlin.suspend")

    val suspendClassId: a_2 = a_2(j_2.v, f.g("suspend"))
}
