// Stand-in for androidx.recyclerview:recyclerview-selection (not served by Maven Central): how the
// selected keys would be saved; this stand-in keeps them in memory.
package androidx.recyclerview.selection

class StorageStrategy<K> private constructor() {
    companion object {
        fun createStringStorage(): StorageStrategy<String> = StorageStrategy()
    }
}
