/*
 * Runs an action with two or three values only when none of them is null, and returns null
 * otherwise.
 */
package gr.elnovan.android.extensions.nullable

inline fun <A, B, R> whenNotNull(a: A?, b: B?, action: (A, B) -> R): R? {
    if (a != null && b != null) {
        return action(a, b)
    } else {
        return null
    }
}

inline fun <A, B, C, R> whenNotNull(a: A?, b: B?, c: C?, action: (A, B, C) -> R): R? {
    if (a != null && b != null && c != null) {
        return action(a, b, c)
    } else {
        return null
    }
}
