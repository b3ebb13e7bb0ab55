/*
 * Swapping the operands gives descending natural order. reversed() returns the ascending
 * singleton.
 */
package app.util.sort

internal object DescendingComparator : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>, o2: Comparable<Any>): Int {
        return o2.compareTo(o1)
    }

    override fun reversed(): Comparator<Comparable<Any>> = AscendingComparator
}
