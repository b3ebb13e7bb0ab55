// Stand-in for androidx.paging 3 (not served by Maven Central): how many items a page loads.
package androidx.paging

class PagingConfig(
    val pageSize: Int,
    val prefetchDistance: Int = pageSize,
    val enablePlaceholders: Boolean = true,
    val initialLoadSize: Int = pageSize * 3,
    val maxSize: Int = Int.MAX_VALUE,
    val jumpThreshold: Int = Int.MIN_VALUE
)
