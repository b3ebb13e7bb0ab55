package app.adapter

/**
 * What an adapter's helper reads from it: the item at a position (null while not loaded).
 */
interface AdapterContract {
    fun getItemAt(position: Int): Any?
}
