package gr.elnovan.android.settings

/**
 * Null marks an unset string value.
 */
val DEFAULT_STRING_VALUE: String? = null
const val DEFAULT_INT_VALUE = -1
const val DEFAULT_LONG_VALUE = -1L
const val DEFAULT_BOOLEAN_VALUE = false

/**
 * True only for -1, the value used for unset ints.
 */
fun Int.isDefault(): Boolean = this == DEFAULT_INT_VALUE
