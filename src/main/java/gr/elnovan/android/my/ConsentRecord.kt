package gr.elnovan.android.my

/**
 * A consent of one type ("newsletter", "post_sales", "cart_abandonment", "flightright") given or
 * withdrawn.
 */
open class ConsentRecord(
        val type: String?,
        val status: Boolean?,
        val localization_settings: LocalizationSettings? = null
)
