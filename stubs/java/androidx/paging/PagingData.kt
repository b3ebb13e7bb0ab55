// Stand-in for androidx.paging 3 (not served by Maven Central): the source of one paged list and
// the transforms (map, insertSeparators) applied to the items loaded so far.
package androidx.paging

class PagingData<T : Any> internal constructor(
    internal val config: PagingConfig,
    internal val initialKey: Any?,
    internal val sourceFactory: () -> PagingSource<Any, Any>,
    internal val transform: suspend (loaded: List<Any>, complete: Boolean) -> List<T>
)

fun <T : Any, R : Any> PagingData<T>.map(transform: suspend (T) -> R): PagingData<R> =
    PagingData(config, initialKey, sourceFactory) { loaded, complete -> this.transform(loaded, complete).map { transform(it) } }

/**
 * A separator is asked for before the first item, between each two, and after the last once the
 * source has no more pages.
 */
fun <T : R, R : Any> PagingData<T>.insertSeparators(generator: suspend (T?, T?) -> R?): PagingData<R> =
    PagingData(config, initialKey, sourceFactory) { loaded, complete ->
        val items = this.transform(loaded, complete)
        ArrayList<R>().apply {
            for (index in 0..items.size) {
                val before = items.getOrNull(index - 1)
                val after = items.getOrNull(index)
                if ((before != null || after != null) && (after != null || complete)) generator(before, after)?.let(::add)
                if (after != null) add(after)
            }
        }
    }
