package customization

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt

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

	/** Rejects functions that carry the annotation named by [PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME].
	 */
	object ExcludeAnnotated : FunctionFilter {
		/**
		 * Matches by fully qualified name only, and the class is ignored. Functions without that
		 * annotation are accepted.
		 */
		override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor) = !functionDescriptor.annotations.hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME())
	}
}
