package gr.elnovan.android.extensions.collections

/**
 * The lock is on the file's facade class, so all callers of this function are serialized together.
 */
@Synchronized
fun <K, V> MutableMap<K, V>.removeAllValues(predicate: (V)->Boolean) {
    // Remove through the iterator so the map is not modified behind the loop
    val iterator = this.entries.iterator()
    while (iterator.hasNext()) {
        if (predicate(iterator.next().value))
            iterator.remove()
    }
}
