// Stand-in for androidx.paging 3 (not served by Maven Central): a Pager's flow gives one PagingData
// that loads from a new PagingSource of the factory on each refresh.
package androidx.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class Pager<Key : Any, Value : Any>(
    val config: PagingConfig,
    val initialKey: Key? = null,
    val pagingSourceFactory: () -> PagingSource<Key, Value>
) {
    @Suppress("UNCHECKED_CAST")
    val flow: Flow<PagingData<Value>> = flowOf(
        PagingData(config, initialKey, pagingSourceFactory as () -> PagingSource<Any, Any>) { loaded, _ -> loaded as List<Value> }
    )
}
