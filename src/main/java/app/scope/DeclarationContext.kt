/*
 * Context made from a declaration descriptor, receiver type and optional scope; prints the
 * descriptor.
 */
package app.scope

import T6.f
import k7.E_2
import u6.a_2

class DeclarationContext(
    val declarationDescriptor: a_2,
    receiverType: E_2,
    override val scope: f?,
    contextHolder: ContextHolder?
) : ContextBase(receiverType, contextHolder), ScopeProvider {
    override fun toString(): String = "Cxt { $declarationDescriptor }"
}
