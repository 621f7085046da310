package gr.elnovan.android.common

/**
 * Add-on variants Terms and conditions.
 */
data class AddOnTerms(
        /**
         * Terms and conditions identifier.
         */
        val Id: String?,

        /**
         * Terms and conditions data.
         */
        val Data: String?
)
