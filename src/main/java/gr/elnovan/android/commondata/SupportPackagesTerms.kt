package gr.elnovan.android.commondata

/**
 * Both fields are nullable with null defaults, so missing JSON keys deserialize to null.
 */
data class SupportPackagesTerms (
        val Id: String? = null,
        val Data: String? = null
)
