package bcl.text

/**
 * Collects parts and joins them the way joinToString does: separator between parts, prefix and
 * postfix around them, and past [limit] parts (negative: no limit) the [truncated] text.
 */
class SeparatedStringBuilder(
    private val separator: CharSequence,
    private val prefix: CharSequence,
    private val postfix: CharSequence,
    private val limit: Int,
    private val truncated: CharSequence
) {
    private val parts = ArrayList<Any?>()

    fun append(part: Any?): SeparatedStringBuilder = apply { parts.add(part) }

    override fun toString(): String = parts.joinToString(separator, prefix, postfix, limit, truncated)
}
