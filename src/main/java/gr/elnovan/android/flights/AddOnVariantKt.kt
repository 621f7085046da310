/*
 * Null-tolerant readers for loosely typed detail maps; getNumber and getAmount fall back to 0 or
 * "0" on missing or wrongly typed values.
 */
@file:JvmName("AddOnVariantKt")

package gr.elnovan.android.flights

fun Map<String, Any>?.getString(key: String): String? {
    return if (this == null) null else this[key] as String?
}

fun Map<String, Any>?.getNumber(key: String): Number {
    return if (this == null) 0 else this[key] as? Number ?: 0
}

fun Map<String, Any>?.getAmount(key: String): String {
    if (this == null) return "0"
    return when (val value = this[key]) {
        is String -> value
        is Number -> value.toString()
        else -> "0"
    }
}

fun Map<String, Any>?.getBoolean(key: String): Boolean? {
    // A null map gives false but a missing key gives null; a non-Boolean value makes the cast
    // throw.
    return if (this == null) false else this[key] as Boolean?
}
