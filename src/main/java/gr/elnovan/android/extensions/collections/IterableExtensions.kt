/*
 * Flattens per-element results into one collection, skipping elements whose transform returns
 * null; results keep iteration order and go into a new ArrayList or a given destination.
 */
package gr.elnovan.android.extensions.collections

fun <T, R> Iterable<T>.flatMapNotNull(transform: (T) -> Iterable<R>?): List<R> {
    return flatMapToNotNull(ArrayList(), transform)
}

fun <T, R, C : MutableCollection<in R>> Iterable<T>.flatMapToNotNull(destination: C, transform: (T) -> Iterable<R>?): C {
    for (element in this) {
        val list = transform(element)
        if (list != null) {
            destination.addAll(list)
        }
    }
    return destination
}
