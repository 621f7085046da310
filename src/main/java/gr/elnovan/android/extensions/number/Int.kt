package gr.elnovan.android.extensions.number

/**
 * Returns the string representation of an integer viewed as a hexadecimal value.
 */
inline fun Int.toHexString(): String = Integer.toHexString(this)
