package customization

import descriptors.ClassDescriptor
import descriptors.FunctionDescriptor

/**
 * Decides whether a function of a class is accepted.
 */
interface FunctionFilter {
	fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean

	/** Simple [FunctionFilter] that always returns true.
	 */
	object AcceptAll : FunctionFilter {
		/**
		 * Ignores both arguments, so every function passes.
		 */
		override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor) = true
	}

	/** Rejects functions that carry the annotation named by [ExcludedAnnotation].
	 */
	object ExcludeAnnotated : FunctionFilter {
		/**
		 * Matches by fully qualified name only, and the class is ignored. Functions without that
		 * annotation are accepted.
		 */
		override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor) = !functionDescriptor.annotations.hasAnnotation(ExcludedAnnotation.fqName())
	}
}
