/*
 * Context made from a class descriptor, receiver type and optional scope; prints its type and
 * descriptor.
 */
package app.scope

import T6.f
import k7.E_2
import u6.e

class ClassContext(
    private val classDescriptor: e,
    receiverType: E_2,
    override val scope: f?,
    contextHolder: ContextHolder?
) : ContextBase(receiverType, contextHolder), ScopeProvider {
    override fun toString(): String = "$type: Ctx { $classDescriptor }"
}
