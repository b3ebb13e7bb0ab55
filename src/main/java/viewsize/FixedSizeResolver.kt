package viewsize

/** A [SizeResolver] that always returns the same size. */
class FixedSizeResolver(private val size: Size2) : SizeResolver {

  override suspend fun resolve() = size

  /**
   * Equal when the wrapped sizes compare equal by value.
   */
  override fun equals(other: Any?) = this === other || other is FixedSizeResolver && size == other.size

  override fun hashCode() = size.hashCode()
}
