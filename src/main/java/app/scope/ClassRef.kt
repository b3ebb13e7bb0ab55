/*
 * Identifies a class by its descriptor: equality and hashCode depend only on the descriptor, and
 * root falls back to this instance when null is passed.
 */
package app.scope

import k7.M_2
import u6.e

open class ClassRef(classDescriptor: e, root: ClassRef?) : ContextHolder, ContextAware {
    private val descriptor = classDescriptor
    private val root: ClassRef = root ?: this

    final override fun getClassDescriptor(): e = descriptor
    override fun getType(): M_2 = descriptor.n()

    override fun equals(other: Any?): Boolean {
        return descriptor == (other as? ClassRef)?.descriptor
    }

    override fun hashCode(): Int {
        return descriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{${getType()}}"
    }
}
