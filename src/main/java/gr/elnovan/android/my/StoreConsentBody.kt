/*
 * Request body holding the consent records sent in one call.
 */
package gr.elnovan.android.my

data class StoreConsentBody(
    val records: List<StoreConsentRecord>?
)
