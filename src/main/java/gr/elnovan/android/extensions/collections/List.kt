package gr.elnovan.android.extensions.collections

/**
 * Null for both a null list and an empty one.
 */
val <T> List<T>?.lastItem: T?
    get() = if (isNullOrEmpty()) null else this[size - 1]
