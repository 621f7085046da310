package gr.elnovan.android.commondata

/**
 * Both fields default to null, so Gson leaves any key missing from the JSON as null.
 */
data class Region (
        val Id: String? = null,
        val Name: String? = null
)
