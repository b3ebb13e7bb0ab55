/*
 * Sorts comparables in natural ascending order. reversed() returns the descending singleton rather
 * than a wrapper.
 */
package app.util.sort

internal object AscendingComparator : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>, o2: Comparable<Any>): Int {
        return o1.compareTo(o2)
    }

    override fun reversed(): Comparator<Comparable<Any>> = DescendingComparator
}
