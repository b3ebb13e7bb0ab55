/*
 * List and map helpers for reordering, one-based paging, conditional insertion and turning empty
 * collections into null.
 */
package bcl.util

fun <T> MutableList<T>.moveItem(from: Int, to: Int) {
    if (from == to) return
    
    // The index to is read against the list after removal; for example, moving 0 to 2 in [a,b,c]
    // gives [b,c,a].
    val item = removeAt(from)
    add(to, item)
}

fun <T> List<T>.pageCount(pageSize: Int): Int {
    if (isEmpty()) return 0
    else if (pageSize <= 0) throw IllegalArgumentException("Invalid page size ($pageSize)")
    // Rounds up: 10 items at page size 3 give 4 pages.
    return if (size % pageSize == 0) size / pageSize
        else (size / pageSize) + 1
}

fun <T> List<T>.page(pageNumber: Int, pageSize: Int): List<T> {
    if (pageNumber <= 0 || pageSize <= 0) {
        throw IllegalArgumentException("Invalid page ($pageNumber) or page size ($pageSize)")
    }
    
    val start = (pageNumber - 1) * pageSize
    // Page 2 of size 3 over 5 items starts at 3 and is cut off at 5.
    if (size <= start) return emptyList()
    
    val end = (start + pageSize).coerceAtMost(size)
    return subList(start, end)
}

fun <K, V> MutableMap<K, V>.addIfAbsent(key: K, value: V): Boolean {
    get(key) ?: run {
        put(key, value)
        return true
    }
    
    return false
}

fun <T> List<T>.listOrNull(): List<T>? {
    return if (isEmpty()) null
    else this
}

fun <K, V> Map<K, V>.mapOrNull(): Map<K, V>? {
    return if (isEmpty()) null
    else this
}
