package util.sequence

/** Yields the items of [sequence] while [predicate] holds, and stops at the first item that fails it.
 */
internal class FilteringSequence<T>(
	private val sequence: Sequence<T>,
	private val predicate: (T) -> Boolean) : Sequence<T> {
	/**
	 * Each iterator reads the source once, and it stops for good at the first failing item even if
	 * later items would pass.
	 */
	override fun iterator(): Iterator<T> = object : Iterator<T> {
		val iterator = sequence.iterator()
		var nextItem: T? = null
		var state = -1 // -1 for unknown, 0 for done, 1 for continue

		// Pulls exactly one source item. Exhaustion or a failing item sets state to 0, so nothing
		// after that item is ever read.
		private fun calcNext() {
			if (iterator.hasNext()) {
				val item = iterator.next()
				if (predicate(item)) {
					nextItem = item
					state = 1
					return
				}
			}
			state = 0
		}

		override fun next(): T {
			if (state == -1)
				calcNext()
			if (state == 0)
				throw NoSuchElementException()
			val result = nextItem
			nextItem = null
			// Resetting to unknown makes the next call pull a fresh item, so repeated hasNext
			// calls never skip one.
			state = -1
			// A cast rather than !! because a nullable T can legitimately yield null items.
			@Suppress("UNCHECKED_CAST")
			return result as T
		}

		override fun hasNext(): Boolean {
			if (state == -1)
				calcNext()
			return state == 1
		}
	}
}
