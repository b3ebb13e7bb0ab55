package customization

import names.ClassId
import types.DefaultType

/** Adjusts the type computed for a class.
 */
interface TypeAdjuster {
	/** Returns the type to use for [classId] in place of [computedType].
	 */
	fun adjust(classId: ClassId, computedType: DefaultType): DefaultType

	/** Returns [computedType] unchanged.
	 */
	object NoOp : TypeAdjuster {
		/**
		 * Ignores classId, so every class keeps its computed type.
		 */
		override fun adjust(classId: ClassId, computedType: DefaultType): DefaultType {
			return computedType
		}
	}
}
