package gr.elnovan.android.extensions.text

/**
 * Under the hood is just a safe call ?.
 *
 * Otherwise returns an empty string.
 */
inline fun Any?.toStringOrEmpty(): String {
    // A null receiver gives an empty string, not the text "null".
    return this?.toString() ?: ""
}

inline fun Any?.toStringOrNullIfEmpty(): String? {
    return this?.toString()?.takeIf { it.isNotEmpty() }
}
