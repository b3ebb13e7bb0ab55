/*
 * Static list helpers that take single-method interfaces instead of lambdas. Each entry reaches
 * the interface as Any?, so implementations must cast it themselves.
 */
package app.util.collections

abstract class Predicates {
    companion object {
        /**
         * Linear scan that returns the first accepted element. It returns null on an empty list or
         * when nothing matches, and also when the accepted element is itself null.
         */
        fun <T> find(data : List<T>, predicate: FindPredicate) : T? {
            for (datum in data) {
                if (predicate.accept(datum)) {
                    return datum
                }
            }
            return null
        }

        fun <T> filter(data : List<T>, logicalPredicate: FilterPredicate): List<T> =
            data.filter { logicalPredicate.keep(it) }

        // Returns true if no element is rejected; every element is checked.
        fun <T> none(data : List<T>, predicate: NonePredicate) : Boolean {
            // An empty list returns true. For example, [1, 2, 3] that rejects 2 returns false, and
            // reject is still called on 3.
            var none = true
            for (datum in data) {
                if (predicate.reject(datum)) {
                    none = false
                }
            }
            return none
        }

        /**
         * The result is List<Any?> because MapFunction is untyped.
         */
        fun <T> map(data : List<T>, predicate: MapFunction) : List<Any?> = data.map { predicate.transform(it) }

        interface FilterPredicate {
            fun keep(dataEntry: Any?): Boolean
        }

        interface FindPredicate {
            fun accept(dataEntry: Any?): Boolean
        }

        interface NonePredicate {
            fun reject(dataEntry: Any?): Boolean
        }

        interface MapFunction {
            fun transform(dataEntry: Any?) : Any?
        }
    }
}
