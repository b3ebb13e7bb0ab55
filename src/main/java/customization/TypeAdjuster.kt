package customization

import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.types.SimpleType

/** Adjusts the type computed for a class.
 */
interface TypeAdjuster {
	/** Returns the type to use for [classId] in place of [computedType].
	 */
	fun adjust(classId: ClassId, computedType: SimpleType): SimpleType

	/** Returns [computedType] unchanged.
	 */
	object NoOp : TypeAdjuster {
		/**
		 * Ignores classId, so every class keeps its computed type.
		 */
		override fun adjust(classId: ClassId, computedType: SimpleType): SimpleType {
			return computedType
		}
	}
}
