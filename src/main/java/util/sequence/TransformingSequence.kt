package util.sequence

/** A sequence that maps over another sequence's elements, applying [transformer] on them.
 */
internal class TransformingSequence<T, R>(
	private val sequence: Sequence<T>,
	private val transformer: (T) -> R) : Sequence<R> {
	override fun iterator(): Iterator<R> = object : Iterator<R> {
		val iterator = sequence.iterator()
		// The output has exactly as many items as the source, and the transformer runs lazily on
		// each next() call.
		override fun hasNext() = iterator.hasNext()
		override fun next() = transformer(iterator.next())
	}

	/** Returns a [FlatteningSequence] over the underlying sequence, its [transformer] and [iterator], without
	 * wrapping this sequence again.
	 */
	fun <E> flatten(iterator: (R) -> kotlin.collections.Iterator<E>): Sequence<E> {
		// Hands over the original source and mapping, so the flattened result iterates the source
		// directly.
		return FlatteningSequence(sequence, transformer, iterator)
	}
}
